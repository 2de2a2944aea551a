package com.fenmerel.screenpal_android.ui_v2.component

import com.fenmerel.screenpal_android.data.preference.Task
import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the key of the task at that index.
 */
class V2DrawerContent8ItemsDefault2 constructor(
	private val key: Function1<Task, Any>,
	private val items: List<Task>,
) : Lambda<Any>(1), Function1<Int, Any> {
	override fun invoke(index: Int): Any {
		// An index outside items throws IndexOutOfBoundsException.
		return key.invoke(items.get(index));
	}
}
