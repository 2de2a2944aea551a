/*
 * Wraps one native LLM instance through a pointer handle, where zero means not loaded. load must
 * come first: it reads the config file unless a merged config string is passed, then creates the
 * instance. generate, reset and the debug calls reuse the handle, and release frees it and zeroes
 * it. With a zero handle every other method returns early, giving null, nothing, or an error map.
 */
package com.alibaba.mnnllm.android.llm

import java.io.File

/**
 * Minimal LLM session:
 * - keep_history is false
 * - single submit
 */
class LlmSession(private val configPath: String) {

    private var nativePtr: Long = 0

    val isLoaded: Boolean
        get() = (nativePtr != 0L)

    fun load(
        mergedConfigStrOverride: String? = null,
        extraConfigStrOverride: String? = null
    ) {
        // Loading twice keeps the existing instance rather than creating a second.
        if (nativePtr != 0L) return
        val mergedConfigStr = mergedConfigStrOverride ?: File(configPath).readText(Charsets.UTF_8)
        // The default extra config turns history off, matching the false keepHistory passed on
        // submit.
        val configJsonStr = extraConfigStrOverride ?: "{\"keep_history\":false,\"mmap_dir\":\"\",\"is_r1\":false}"
        nativePtr = initNative(configPath, null, mergedConfigStr, configJsonStr)
    }

    fun generate(prompt: String, onProgress: (String?, Boolean) -> Boolean): HashMap<String, Any?> {
        val ptr = nativePtr
        if (ptr == 0L) {
            return hashMapOf("error" to "Model not loaded")
        }

        // A null chunk from native marks the end of generation
        val listener = GenerateProgressListener { progress ->
            onProgress(progress, progress == null)
        }

        // History is never kept between submits, and the native result map is returned as is.
        return submitNative(ptr, prompt, false, listener) as HashMap<String, Any?>
    }

    fun reset() {
        val ptr = nativePtr
        if (ptr == 0L) return
        resetNative(ptr)
    }

    fun getDebugInfo(): String? {
        val ptr = nativePtr
        if (ptr == 0L) return null
        // A missing native symbol yields null instead of propagating the link error.
        return try {
            getDebugInfoNative(ptr)
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    fun debugInput(input: String): String? {
        val ptr = nativePtr
        if (ptr == 0L) return null
        return try {
            debugInputNative(ptr, input)
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    fun release() {
        val ptr = nativePtr
        if (ptr == 0L) return
        releaseNative(ptr)
        // Cleared so later calls see the session as unloaded and a second release does nothing.
        nativePtr = 0
    }

    private external fun initNative(
        configPath: String,
        history: List<String>?,
        mergedConfigStr: String,
        configJsonStr: String
    ): Long

    private external fun submitNative(
        instanceId: Long,
        input: String,
        keepHistory: Boolean,
        listener: GenerateProgressListener
    ): HashMap<String, Any?>?

    private external fun resetNative(instanceId: Long)

    private external fun releaseNative(instanceId: Long)

    private external fun getDebugInfoNative(instanceId: Long): String?

    private external fun debugInputNative(instanceId: Long, input: String): String?
}
