package com.fenmerel.screenpal_android.core.tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.fenmerel.screenpal_android.config.TtsProvider
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 系统语音包：Android 的 [TextToSpeech]。初始化完成前的朗读排队，完成后依次播放；
 * 开始发声时回调 onFirstFrame，读完回调 onDone（都在主线程）。
 */
class SystemTtsEngine : TtsEngine {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    private val pending = mutableListOf<() -> Unit>()
    private val callbacks = ConcurrentHashMap<String, Pair<(() -> Unit)?, (() -> Unit)?>>()

    override val type: String = TtsProvider.SYSTEM.value

    override fun initialize(context: Context, onReady: (Boolean) -> Unit) {
        if (tts != null) return onReady(ready)
        tts = TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts?.language = Locale.CHINA
                tts?.setOnUtteranceProgressListener(ProgressListener())
            }
            val queued = pending.toList()
            pending.clear()
            queued.forEach { it() }
            onReady(ready)
        }
    }

    override fun isReady(): Boolean = ready

    override fun speak(text: String, onDone: (() -> Unit)?) = speakWithFirstFrameCallback(text, null, onDone)

    override fun speakWithFirstFrameCallback(text: String, onFirstFrame: (() -> Unit)?, onDone: (() -> Unit)?) {
        val utteranceId = UUID.randomUUID().toString()
        val action: () -> Unit = {
            if (ready) {
                callbacks[utteranceId] = onFirstFrame to onDone
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            } else {
                // 没有可用的系统语音引擎：不发声，直接结束
                onDone?.invoke()
            }
        }
        if (ready || tts == null) action() else pending.add(action)
    }

    override fun stop() {
        tts?.stop()
    }

    override fun setLanguage(language: String) {
        tts?.language = Locale.forLanguageTag(language)
    }

    override fun shutdown() {
        tts?.shutdown()
        tts = null
        ready = false
    }

    private inner class ProgressListener : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            callbacks[utteranceId]?.first?.let { mainHandler.post(it) }
        }

        override fun onDone(utteranceId: String) {
            callbacks.remove(utteranceId)?.second?.let { mainHandler.post(it) }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            callbacks.remove(utteranceId)?.second?.let { mainHandler.post(it) }
        }
    }
}
