package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager

/**
 * sb is only appended to, so pass a fresh builder per call.
 */
suspend fun generateReply(promptForModel: String, sb: StringBuilder): String {
    // Streamed chunks are collected into sb while the full result is returned
    return OnDeviceQwenExecutorManager.generatePrompt(promptForModel) { sb.append(it) }
}
