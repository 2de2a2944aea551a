package com.fenmerel.screenpal_android.overlay

/**
 * HandleWakeup reads this flag to decide whether to speak before listening.
 */
internal suspend fun ApplyTtsEnabled(service: FloatingAssistantService, enabled: Boolean) {
    service.ttsEnabled = enabled
}
