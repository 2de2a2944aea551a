/*
 * Turns a per-voice key function into an index-based key by reading items at that index.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.config.AliyunVoice

class VoiceSelectionItemsKey(val key: (AliyunVoice) -> Any,
                             val items: List<AliyunVoice>) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		val item = items[index]
		return key(item)
	}
}
