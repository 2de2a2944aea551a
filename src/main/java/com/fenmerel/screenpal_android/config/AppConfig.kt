package com.fenmerel.screenpal_android.config

/**
 * 应用级默认配置：偏好设置中未保存对应项时使用这些值。
 */
object AppConfig {
    /** 默认的云端语音识别模型 */
    const val DEFAULT_ASR_MODEL = "paraformer-realtime-v2"

    /** 默认的对话模型名称 */
    val DEFAULT_MODEL_NAME: String = LlmModel.QWEN_FLASH.value
}
