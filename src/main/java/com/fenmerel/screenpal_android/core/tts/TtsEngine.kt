package com.fenmerel.screenpal_android.core.tts

import android.content.Context

/**
 * TTS (Text-to-Speech) 引擎统一接口.
 */
interface TtsEngine {
    /**
     * 合成并播放文本
     *
     * @param text 要合成的文本
     * @param onDone 播放完成回调
     */
    fun speak(text: String, onDone: (() -> Unit)? = null)

    /**
     * 合成并播放文本，带第一帧播放时间回调
     *
     * @param text 要合成的文本
     * @param onFirstFrame 第一帧開始播放时的回调
     * @param onDone 播放完成回调
     */
    fun speakWithFirstFrameCallback(
        text: String,
        onFirstFrame: (() -> Unit)? = null,
        onDone: (() -> Unit)? = null
    )

    /**
     * 停止当前播放
     */
    fun stop()

    /**
     * 设置 TTS 语言
     * @param language 语言代码
     */
    fun setLanguage(language: String)

    /**
     * 释放资源
     */
    fun shutdown()

    /**
     * 初始化引擎
     *
     * @param context Android Context
     * @param onReady 引擎初始化完成回调
     */
    fun initialize(context: Context, onReady: (Boolean) -> Unit)

    /**
     * 检查引擎是否已就绪
     */
    fun isReady(): Boolean

    /**
     * 获取引擎类型标识
     */
    val type: String
}
