/*
 * Lists the selectable chat models by the name each request sends.
 */
package com.fenmerel.screenpal_android.config

/**
 * 可选的大模型；[value] 是请求里传给模型服务的模型名。
 */
enum class LlmModel(val value: String) {
    QWEN_FLASH("qwen-flash"),
    QWEN_PLUS("qwen-plus"),
    QWEN_MAX("qwen-max")
}
