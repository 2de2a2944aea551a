package com.fenmerel.screenpal_android.ui_v2.screen

// Default contentType of the voice list: every item reports null.
object VoiceSelectionItemsNullContentType : (Any?) -> Any? {
	/**
	 * Ignores the item, so no voice row differs by content type.
	 */
	override fun invoke(item: Any?): Any? {
		return null
	}
}
