/*
 * Adapts a per-voice contentType function to the index-based form a lazy list asks for, by looking
 * the voice up in items.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.config.AliyunVoice

class VoiceSelectionItemsContentType(val contentType: (AliyunVoice) -> Any?,
                                     val items: List<AliyunVoice>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		val item = items[index]
		return contentType(item)
	}
}
