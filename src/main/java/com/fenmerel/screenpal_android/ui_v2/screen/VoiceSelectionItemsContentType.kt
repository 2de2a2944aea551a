package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.config.AliyunVoice

/**
 * Maps an index to its voice's content type; unlike keys, null is allowed here.
 */
class VoiceSelectionItemsContentType(val contentType: (AliyunVoice) -> Any?,
                                     val items: List<AliyunVoice>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		val item = items.get(index);
		val itemContentType = contentType(item)
		return itemContentType
	}
}
