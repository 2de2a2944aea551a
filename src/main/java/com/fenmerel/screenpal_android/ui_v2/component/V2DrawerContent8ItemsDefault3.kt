package com.fenmerel.screenpal_android.ui_v2.component

import com.fenmerel.screenpal_android.data.preference.Task
import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the content type of the task at that index.
 */
class V2DrawerContent8ItemsDefault3 constructor(
	private val contentType: Function1<Task, Any?>,
	private val items: List<Task>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		// An index outside items throws IndexOutOfBoundsException.
		return contentType.invoke(items.get(index));
	}
}
