package com.fenmerel.screenpal_android.ui_v2.component

// Default content type for list items: always null
object V2DrawerNullContentType : (Any?) -> Nothing? {
	/**
	 * Ignores its argument, so every item maps to the same null.
	 */
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
