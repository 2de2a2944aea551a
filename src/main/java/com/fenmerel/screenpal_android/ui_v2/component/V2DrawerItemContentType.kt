/*
 * Turns a per-Task contentType into an index lookup over items; an out-of-range index throws.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import com.fenmerel.screenpal_android.data.preference.Task

class V2DrawerItemContentType(
	private val contentType: (Task) -> Any?,
	private val items: List<Task>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
