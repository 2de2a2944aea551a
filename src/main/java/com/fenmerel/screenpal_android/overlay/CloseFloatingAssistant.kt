/*
 * Saves the floating assistant as disabled, then stops the service, even when saving throws.
 */
package com.fenmerel.screenpal_android.overlay

internal suspend fun closeFloatingAssistant(service: FloatingAssistantService) {
    try {
        service.preferencesRepository.saveFloatingAssistantEnabled(false)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        service.stopSelf()
    }
}
