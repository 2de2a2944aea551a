package com.fenmerel.screenpal_android.util

/**
 * [OperationGuard.checkWithResult] 中第一个没有通过的检查。
 */
enum class OperationCheckFailure {
    /** 没有可用的网络连接 */
    NETWORK_UNAVAILABLE,
    /** 保存的后端地址不是 http(s) 地址 */
    BACKEND_NOT_CONFIGURED,
    /** 无障碍服务未连接 */
    ACCESSIBILITY_NOT_READY,
    /** 没有悬浮窗权限 */
    OVERLAY_DENIED,
    /** 没有录音权限 */
    RECORD_AUDIO_DENIED,
    /** 语音识别需要的 API Key 未配置 */
    AUDIO_KEY_MISSING
}

/**
 * 检查结果：[passed] 为 false 时 [failure] 是第一个没通过的检查。
 */
data class OperationCheckResult(
    val passed: Boolean,
    val failure: OperationCheckFailure? = null
)
