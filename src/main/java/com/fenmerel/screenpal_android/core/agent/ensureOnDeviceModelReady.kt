package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager

/**
 * Ensure the on-device model is loaded and ready.
 */
internal suspend fun ensureOnDeviceModelReady(runtime: AgentRuntime) {
    // Nothing is loaded when the model is not downloaded; the task still proceeds.
    if (OnDeviceQwenExecutorManager.isModelDownloaded(runtime.application)) {
        OnDeviceQwenExecutorManager.ensureReady(runtime.application)
    }
}
