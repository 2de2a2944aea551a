/*
 * Loads native libraries at most once; the NPU library is optional, so any failure loading it is
 * swallowed.
 */
package com.alibaba.mnnllm.android

object MNN {
    private var loaded = false
    private var npuTried = false

    fun ensureLoaded() {
        if (loaded) return
        System.loadLibrary("mnnllmapp")
        loaded = true
    }

    fun tryLoadNpu() {
        if (npuTried) return
        // Set before trying, so a failed load is never retried.
        npuTried = true
        try {
            System.loadLibrary("MNN_NPU")
        } catch (_: Throwable) {
            // optional native library
        }
    }
}
