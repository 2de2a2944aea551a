package com.fenmerel.screenpal_android.core.tts

import android.content.Context
import com.fenmerel.screenpal_android.config.TtsProvider
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 朗读入口：按设置的语音包选引擎。阿里云语音包需要 API Key，没有时自动改用系统语音包。
 */
class TtsManager private constructor(context: Context) : TtsEngine {
    private val context = context.applicationContext
    private val systemEngine = SystemTtsEngine()
    private val aliyunEngine = AliyunTtsEngine()
    @Volatile private var useAliyun = false

    private val current: TtsEngine get() = if (useAliyun) aliyunEngine else systemEngine

    override val type: String get() = current.type

    init {
        val preferencesRepository = PreferencesRepository(this.context)
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            combine(
                preferencesRepository.ttsProvider,
                preferencesRepository.apiKey,
                preferencesRepository.aliyunVoice,
            ) { provider, apiKey, voice ->
                val aliyun = TtsProvider.fromValue(provider) == TtsProvider.ALIYUN && !apiKey.isNullOrBlank()
                if (aliyun) aliyunEngine.configure(apiKey!!, preferencesRepository.getBaseUrl().ifBlank { BAILIAN_BASE_URL }, voice)
                aliyun
            }.collect { useAliyun = it }
        }
    }

    override fun initialize(context: Context, onReady: (Boolean) -> Unit) = current.initialize(context, onReady)

    override fun isReady(): Boolean = current.isReady()

    override fun speak(text: String, onDone: (() -> Unit)?) = speakWithFirstFrameCallback(text, null, onDone)

    override fun speakWithFirstFrameCallback(text: String, onFirstFrame: (() -> Unit)?, onDone: (() -> Unit)?) {
        val engine = current
        engine.initialize(context) {}
        engine.speakWithFirstFrameCallback(text, onFirstFrame, onDone)
    }

    override fun stop() {
        systemEngine.stop()
        aliyunEngine.stop()
    }

    override fun setLanguage(language: String) = current.setLanguage(language)

    override fun shutdown() {
        systemEngine.shutdown()
        aliyunEngine.shutdown()
    }

    companion object {
        private const val BAILIAN_BASE_URL = "https://dashscope.aliyuncs.com/compatible-mode/v1"
        @Volatile private var instance: TtsManager? = null

        /** 每个应用进程一个实例（应用对象换了就重建）。 */
        fun getInstance(context: Context): TtsManager = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: TtsManager(context).also { instance = it }
        }
    }
}
