/*
 * Maps a list index to the key of items[index] using the per-Task key function.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import com.fenmerel.screenpal_android.data.preference.Task

class V2DrawerItemKey(
	private val key: (Task) -> Any,
	private val items: List<Task>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(items[index])
	}
}
