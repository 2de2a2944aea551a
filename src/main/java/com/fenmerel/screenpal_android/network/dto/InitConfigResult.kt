/*
 * Startup configuration with contact and website strings, a config version and optional model
 * settings.
 */
package com.fenmerel.screenpal_android.network.dto

data class InitConfigResult(
    val customerServiceWechat: String,
    val officialWebsite: String,
    val configVersion: Int = 0,
    // 模型配置字段，均为可空，默认为 null
    val executorModel: ModelConfig? = null,
    val plannerModel: ModelConfig? = null,
    val embeddingModel: ModelConfig? = null,
    val commonModel: CommonModelConfig? = null,
)
