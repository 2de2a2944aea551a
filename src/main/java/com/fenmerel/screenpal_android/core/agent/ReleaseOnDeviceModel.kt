package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager

/**
 * Releases the on-device Qwen executor when stopping a task.
 */
suspend fun releaseOnDeviceModel() {
    // Called unconditionally, with no check that a task was running.
    OnDeviceQwenExecutorManager.release()
}
