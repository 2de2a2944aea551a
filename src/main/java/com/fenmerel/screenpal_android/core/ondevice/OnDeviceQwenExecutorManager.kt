/*
 * Keeps one process-wide MNN LLM session: downloads model files into the app's files directory,
 * loads them with a merged config, and turns chat messages or raw prompts into generated text. A
 * shared Mutex guards downloading, loading, resetting, releasing and each generation, so these
 * never overlap. Callers run downloadModel, then ensureReady, before any generate method, which
 * otherwise throws IllegalStateException. generateAction adds first-token, inter-token and
 * whole-request timeouts through a polling monitor coroutine. The two prompt methods stream chunks
 * to a callback, and the struct variant adds timings and token counts.
 */
package com.fenmerel.screenpal_android.core.ondevice

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.alibaba.mnnllm.android.MNN
import com.alibaba.mnnllm.android.llm.LlmSession
import com.fenmerel.screenpal_android.network.dto.ChatMessage
import com.fenmerel.screenpal_android.network.dto.ContentItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

object OnDeviceQwenExecutorManager {
    /**
     * Result of generatePromptWithStruct: firstTokenMs stays -1 when no non-EOS token arrived,
     * token counts are -1 when debugInput fails or lacks token_count, and debugInfo is null when
     * blank, otherwise cut to 2000 characters.
     */
    data class GenerateStruct(
        val output: String,
        val totalMs: Long,
        val firstTokenMs: Long,
        val promptTokens: Int,
        val outputTokens: Int,
        val nativeResult: Map<String, Any?>,
        val debugInfo: String?
    )

    private const val TAG = "OnDeviceQwen"
    private const val IO_TAG = "OnDeviceExecutorIO"
    private const val MODEL_SUBDIR = "mnn_model_qwen3_4b_2507"
    private const val MODEL_PREFIX_URL =
        "https://models.example/mai2b/Qwen3-4B-Instruct-2507-MNN/"

    /**
     * A subset of the names in urls; the model counts as downloaded only when each of these exists
     * with nonzero length, so an interrupted download of any of them reads as not downloaded.
     */
    private val requiredFiles = listOf(
        "config.json",
        "llm_config.json",
        "tokenizer.txt",
        "llm.mnn",
        "llm.mnn.weight"
    )

    /**
     * Pairs each file name with its full address under MODEL_PREFIX_URL, in the form
     * ModelDownloader.downloadFromUrls receives.
     */
    private val urls = listOf(
        "README.md",
        "config.json",
        "configuration.json",
        "llm.mnn",
        "llm.mnn.json",
        "llm.mnn.weight",
        "llm_config.json",
        "tokenizer.txt",
        ".msc",
        ".mv"
    ).map { fileName ->
        fileName to "$MODEL_PREFIX_URL$fileName"
    }

    private val mutex = Mutex()
    /**
     * Non-null only after loadSession succeeds and until release; every write happens under mutex.
     */
    private var session: LlmSession? = null

    /**
     * Reads session without the mutex, so it answers immediately even while a load or generation
     * holds the lock.
     */
    fun isReady(): Boolean = session?.isLoaded == true

    fun isModelDownloaded(context: Context): Boolean {
        val modelDir = File(context.filesDir, MODEL_SUBDIR)
        return requiredFiles.all { file ->
            val local = File(modelDir, file)
            local.exists() && local.length() > 0L
        }
    }

    suspend fun ensureReady(context: Context): Boolean = mutex.withLock {
        // Already loaded, so repeated calls return without reloading.
        if (session?.isLoaded == true) return true
        try {
            withContext(Dispatchers.IO) {
                val modelDir = File(context.filesDir, MODEL_SUBDIR)
                // return@withContext leaves only the IO block; session stays unset, so the check
                // below returns false.
                if (!isModelDownloaded(context)) return@withContext
                loadSession(modelDir)
            }
            return session?.isLoaded == true
        } catch (e: Exception) {
            // Any load error, such as a missing config.json or a native failure, is logged and
            // reported as false instead of thrown.
            Log.e(TAG, "ensureReady failed: ${e.message}", e)
            return false
        }
    }

    suspend fun downloadModel(
        context: Context,
        onProgress: (ModelDownloader.Progress) -> Unit
    ): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            val modelDir = File(context.filesDir, MODEL_SUBDIR)
            val downloader = ModelDownloader(modelDir)
            // Each progress update is forwarded unchanged; holding the mutex keeps ensureReady
            // from loading files while they are still being written.
            downloader.downloadFromUrls(urls, emptyMap()) { progress ->
                onProgress(progress)
            }
        }
    }

    /**
     * Loads on demand, then sends a single user "hello" message through generateAction with its
     * default timeouts.
     */
    suspend fun testHello(context: Context): String {
        val ready = ensureReady(context)
        if (!ready) {
            throw IllegalStateException("Model not downloaded or load failed")
        }
        val messages = listOf(
            ChatMessage(
                role = "user",
                content = listOf(ContentItem(type = "text", text = "hello"))
            )
        )
        return generateAction(messages)
    }

    /**
     * Clearing session in finally makes the next ensureReady reload even when the native release
     * throws.
     */
    suspend fun release(): Unit = mutex.withLock {
        try {
            session?.release()
        } catch (e: Exception) {
            Log.w(TAG, "release failed: ${e.message}")
        } finally {
            session = null
        }
    }

    /**
     * Unlike release, this keeps the session loaded.
     */
    suspend fun reset(): Unit = mutex.withLock {
        try {
            session?.reset()
        } catch (_: Exception) {
            // Reset is best-effort; failures are ignored.
        }
    }

    /**
     * Returns only non-EOS token text; if the monitor stops a stalled generation, the partial text
     * is returned normally, while a request timeout rethrows TimeoutCancellationException.
     */
    suspend fun generateAction(
        messages: List<ChatMessage>,
        debugLog: Boolean = false,
        firstTokenTimeoutMs: Long = 30_000L,
        interTokenTimeoutMs: Long = 15_000L,
        requestTimeoutMs: Long = 120_000L
    ): String = mutex.withLock {
        // The lock is held for the whole generation, so release(), reset(), ensureReady() and
        // other generations wait until it ends; a cancelled call ends at its next token.
        val sessionRef = session ?: throw IllegalStateException("On-device session not loaded")
        val prompt = buildChatMlPrompt(messages)
        // Wall-clock millis serve only to tag this call's debug log lines.
        val traceId = System.currentTimeMillis().toString()

        // elapsedRealtime is monotonic, so the timing values are not shifted by wall-clock
        // changes.
        val startMs = SystemClock.elapsedRealtime()
        if (debugLog) {
            Log.d(IO_TAG, "trace=$traceId phase=input prompt_len=${prompt.length}")
            logLong(IO_TAG, "trace=$traceId prompt", prompt)
        }

        val output = StringBuilder()
        // These atomics are shared between the token callback and the monitor coroutine, which can
        // run on different threads.
        val stopRequested = AtomicBoolean(false)
        val firstTokenMs = AtomicLong(-1L)
        // Starts at now, so the first-token timeout counts from the start of the call.
        val lastProgressMs = AtomicLong(SystemClock.elapsedRealtime())

        try {
            withContext(Dispatchers.Default) {
                // coroutineScope waits for the monitor to finish before withContext returns.
                coroutineScope {
                    val monitorJob = launch {
                        while (!stopRequested.get()) {
                            // Polling every 500 ms means a stall is caught up to half a second
                            // late: with a 30000 ms threshold, the stop comes at 30000 to 30500 ms
                            // of idle.
                            delay(500)
                            val idleMs = SystemClock.elapsedRealtime() - lastProgressMs.get()
                            // Before any token arrives, firstTokenMs is -1 and the 30 s default
                            // applies; after that, each gap between tokens may reach 15 s.
                            val threshold = if (firstTokenMs.get() < 0L) {
                                firstTokenTimeoutMs
                            } else {
                                interTokenTimeoutMs
                            }
                            if (idleMs >= threshold) {
                                stopRequested.set(true)
                                // Resetting the session while generate is still running; a failure
                                // here is ignored so the monitor still exits.
                                runCatching { sessionRef.reset() }
                                if (debugLog) {
                                    Log.w(
                                        IO_TAG,
                                        "trace=$traceId phase=timeout kind=${if (firstTokenMs.get() < 0L) "first_token" else "inter_token"} idleMs=$idleMs thresholdMs=$threshold reset=1"
                                    )
                                }
                                return@launch
                            }
                        }
                    }

                    try {
                        withTimeout(requestTimeoutMs) {
                            // Captured so the callback can see cancellation, including the
                            // cancellation withTimeout causes.
                            val scopeJob = coroutineContext[Job]
                            // The callback returns true to end generation at EOS, after a monitor
                            // stop, or once this job is no longer active.
                            sessionRef.generate(prompt) { token, isEos ->
                                if (!isEos && token != null) {
                                    output.append(token)
                                    lastProgressMs.set(SystemClock.elapsedRealtime())
                                    if (firstTokenMs.get() < 0L) {
                                        // First-token latency is measured from startMs, so it
                                        // includes prompt processing.
                                        firstTokenMs.set(SystemClock.elapsedRealtime() - startMs)
                                    }
                                }
                                isEos || stopRequested.get() || (scopeJob?.isActive == false)
                            }
                        }
                    } finally {
                        // Cancelling the monitor on every exit path lets coroutineScope complete
                        // instead of polling forever.
                        monitorJob.cancel()
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Stops the callback loop and resets the session so the request-timeout case leaves it
            // like the monitor-timeout case; the partial output is discarded.
            stopRequested.set(true)
            runCatching { sessionRef.reset() }
            if (debugLog) {
                Log.w(
                    IO_TAG,
                    "trace=$traceId phase=timeout kind=request costMs=${SystemClock.elapsedRealtime() - startMs} reset=1"
                )
            }
            throw e
        }

        val result = output.toString()
        if (debugLog) {
            Log.d(IO_TAG, "trace=$traceId phase=output costMs=${SystemClock.elapsedRealtime() - startMs} output_len=${result.length}")
            logLong(IO_TAG, "trace=$traceId output", result)
        }
        return result
    }

    /**
     * Sends the prompt as given, with no ChatML wrapping, and passes every non-null token,
     * including one arriving with EOS, to onChunk; it stops only at EOS or on cancellation.
     */
    suspend fun generatePrompt(
        prompt: String,
        onChunk: (String) -> Unit
    ): String = mutex.withLock {
        val sessionRef = session ?: throw IllegalStateException("On-device session not loaded")
        val output = StringBuilder()
        withContext(Dispatchers.Default) {
            val scopeJob = coroutineContext[Job]
            sessionRef.generate(prompt) { token, isEos ->
                if (token != null) {
                    output.append(token)
                    onChunk(token)
                }
                isEos || scopeJob?.isActive == false
            }
        }
        return output.toString()
    }

    suspend fun generatePromptWithStruct(
        prompt: String,
        onChunk: (String) -> Unit
    ): GenerateStruct = mutex.withLock {
        val sessionRef = session ?: throw IllegalStateException("On-device session not loaded")
        val startMs = SystemClock.elapsedRealtime()
        val firstTokenMs = AtomicLong(-1L)
        val output = StringBuilder()
        // Whatever generate returns is kept as nativeResult.
        val nativeResult = withContext(Dispatchers.Default) {
            val scopeJob = coroutineContext[Job]
            sessionRef.generate(prompt) { token, isEos ->
                if (token != null) {
                    output.append(token)
                    onChunk(token)
                    // The EOS token is appended and streamed, but it does not set first-token
                    // latency.
                    if (!isEos && firstTokenMs.get() < 0L) {
                        firstTokenMs.set(SystemClock.elapsedRealtime() - startMs)
                    }
                }
                isEos || scopeJob?.isActive == false
            }
        }

        val outputText = output.toString()
        val totalMs = SystemClock.elapsedRealtime() - startMs
        // Token counts come from debugInput after generation, while the mutex is still held.
        val promptTokens = tokenCount(sessionRef, prompt)
        val outputTokens = tokenCount(sessionRef, outputText)
        val debugInfo = runCatching { sessionRef.getDebugInfo() }.getOrNull()?.takeIf { it.isNotBlank() }

        return GenerateStruct(
            output = outputText,
            totalMs = totalMs,
            firstTokenMs = firstTokenMs.get(),
            promptTokens = promptTokens,
            outputTokens = outputTokens,
            nativeResult = nativeResult,
            debugInfo = debugInfo?.take(2000)
        )
    }

    /**
     * Throws when config.json is missing; ensureReady turns that into false.
     */
    private fun loadSession(modelDir: File) {
        val configFile = File(modelDir, "config.json")
        if (!configFile.exists()) {
            throw IllegalStateException("Missing config.json in ${modelDir.absolutePath}")
        }

        // Loads the native MNN library before LlmSession is constructed.
        MNN.ensureLoaded()

        val configOverride = buildMergedConfigOverride(configFile)
        val extraArgs = JSONObject()
            .put("keep_history", false)
            .put("mmap_dir", "")
            .put("is_r1", false)
            .put("input_is_chatml", true)
            .toString()

        // The old session is released first; if the new load throws, session remains null rather
        // than stale.
        session?.release()
        session = null
        val newSession = LlmSession(configFile.absolutePath)
        newSession.load(configOverride, extraArgs)
        // Assigned only after load succeeds, so isReady never reports a half-loaded session.
        session = newSession
        Log.i(TAG, "On-device model loaded")
    }

    private fun buildMergedConfigOverride(configFile: File): String {
        val rawJson = JSONObject(configFile.readText(Charsets.UTF_8))
        // The string round trip gives a separate copy to modify, leaving rawJson unchanged.
        val merged = JSONObject(rawJson.toString())

        // Keep the base config.json and override only the generation defaults.
        merged.put("sampler_type", "penalty")
        merged.put("temperature", 0.7)
        merged.put("topP", 0.9)
        merged.put("topK", 40)
        merged.put("penalty", 1.1)
        merged.put("max_new_tokens", 256)
        merged.put("max_all_tokens", 1024)
        merged.put("precision", "low")
        merged.put(
            "system_prompt",
            "你是一个有帮助的中文助手。用户问候时请自然问候回复，不要臆造用户输入。"
        )

        return merged.toString()
    }

    /**
     * A system "Be brief" and a user "hi" become "<|im_start|>system\nBe
     * brief<|im_end|>\n<|im_start|>user\nhi<|im_end|>\n<|im_start|>assistant\n".
     */
    private fun buildChatMlPrompt(messages: List<ChatMessage>): String {
        val sb = StringBuilder()
        for (msg in messages) {
            val role = msg.role.lowercase()
            // Non-text items are dropped, text items are joined with newlines, and null text
            // counts as empty.
            val text = msg.content
                .filter { it.type == "text" }
                .joinToString("\n") { it.text.orEmpty() }
                .trim()
            // A message with no text is skipped entirely; an empty list yields only the assistant
            // header.
            if (text.isBlank()) continue

            val mappedRole = when (role) {
                "system" -> "system"
                "assistant" -> "assistant"
                else -> "user"
            }
            sb.append("<|im_start|>")
                .append(mappedRole)
                .append("\n")
                .append(text)
                .append("<|im_end|>\n")
        }
        // The open assistant turn makes the model continue as the assistant.
        sb.append("<|im_start|>assistant\n")
        return sb.toString()
    }

    /**
     * Returns -1 if debugInput throws or returns null, if its JSON fails to parse, or if the JSON
     * lacks token_count.
     */
    private fun tokenCount(session: LlmSession, text: String): Int {
        val debugJson = runCatching { session.debugInput(text) }.getOrNull() ?: return -1
        return try {
            JSONObject(debugJson).optInt("token_count", -1)
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Logcat truncates long entries, so the text is split into indexed pieces: 8000 characters
     * with the default size log as [0] and [1] of 3500 and [2] of 1000.
     */
    private fun logLong(tag: String, label: String, text: String, chunkSize: Int = 3500) {
        if (text.isEmpty()) {
            Log.d(tag, "$label=<empty>")
            return
        }
        var start = 0
        var index = 0
        while (start < text.length) {
            val end = (start + chunkSize).coerceAtMost(text.length)
            Log.d(tag, "$label[$index]=${text.substring(start, end)}")
            start = end
            index++
        }
    }
}
