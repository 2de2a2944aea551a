package com.fenmerel.screenpal_android.network.dto

/**
 * 工具定义
 */
data class Tool(
    val type: String = "function",
    val function: ToolFunction
)
