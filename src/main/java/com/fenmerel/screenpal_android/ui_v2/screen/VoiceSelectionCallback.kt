/*
 * Packages one voice choice as a no-argument function: calling it reports voice.value, then
 * dismisses.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.config.AliyunVoice

internal class VoiceSelectionCallback(
    private val onVoiceSelected: (String) -> Unit,
    private val voice: AliyunVoice,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onVoiceSelected(voice.value)
        onDismiss()
    }
}
