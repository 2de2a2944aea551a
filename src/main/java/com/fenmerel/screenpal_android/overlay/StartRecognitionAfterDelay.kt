/*
 * Suspends for 200 ms, then has the panel manager start voice recognition.
 */
package com.fenmerel.screenpal_android.overlay

import kotlinx.coroutines.delay

internal suspend fun startRecognitionAfterDelay(service: FloatingAssistantService) {
    delay(200)
    service.panelManager.startVoiceRecognition()
}
