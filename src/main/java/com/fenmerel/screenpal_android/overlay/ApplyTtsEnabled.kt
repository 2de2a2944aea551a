package com.fenmerel.screenpal_android.overlay

/**
 * handleWakeup reads this flag to decide whether to speak before listening.
 */
internal suspend fun applyTtsEnabled(service: FloatingAssistantService, enabled: Boolean) {
    service.ttsEnabled = enabled
}
