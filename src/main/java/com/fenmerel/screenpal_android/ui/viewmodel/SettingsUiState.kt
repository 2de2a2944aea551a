/*
 * Immutable snapshot of the settings screen, changed only through copy. It groups app and device
 * info, backend and model configuration, voice options, feature switches, permission flags,
 * activation state and on-device model download progress. Defaults hold until their writers fill
 * them: the floating assistant and wakeup switches start on, language starts as "zh",
 * maxContextRounds starts at 6 and maxExecutionSteps at Int.MAX_VALUE.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

/**
 * 设置页状态快照，只通过 copy() 修改。偏好字段由 loadSettings 的各个 collector 写入，
 * 权限字段由 refreshPermissionStatus 写入，激活字段由激活流程写入，端侧模型字段由
 * downloadOnDeviceModelAndTest 写入。
 */
data class SettingsUiState(
    // 应用与设备
    val appVersion: String = "",
    val deviceId: String = "",

    // 后台与模型配置
    val baseUrl: String = "",
    val backendUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
    val maxContextRounds: Int = 6,
    val maxExecutionSteps: Int = Int.MAX_VALUE,
    val configVersion: Int = 0,

    // 语音
    val wakeWord: String = "",
    val asrType: String = "",
    val asrUrl: String = "",
    val asrApiKey: String = "",
    val asrModel: String = "",
    val volcengineApiKey: String? = null,
    val ttsProvider: String? = null,
    val aliyunVoice: String = "",
    val voiceprintEnabled: Boolean = false,
    val voiceprintReady: Boolean = false,
    val voiceprintMatchThreshold: Float = 0f,

    // 开关
    val isTtsEnabled: Boolean = false,
    val isFloatingAssistantEnabled: Boolean = true,
    val isWakeupEnabled: Boolean = true,
    val isDeveloperModeEnabled: Boolean = false,
    val isUiTreeFirstEnabled: Boolean = false,
    val isOnDeviceIntentRouterEnabled: Boolean = false,
    val language: String = "zh",

    // 权限
    val isAccessibilityEnabled: Boolean = false,
    val isRecordAudioGranted: Boolean = false,
    val isIgnoringBatteryOptimizations: Boolean = false,

    // 激活
    val isActivated: Boolean = false,
    val activationStatus: String = "",
    val expiryDate: String = "",
    val expiryAt: String = "",
    val activationCode: String = "",
    val isActivationInProgress: Boolean = false,
    val activationResult: String? = null,
    val activationSuccess: Boolean = false,

    // 端侧模型
    val onDeviceModelDownloaded: Boolean = false,
    val onDeviceDownloading: Boolean = false,
    val onDeviceDownloadedBytes: Long = 0L,
    val onDeviceDownloadTotalBytes: Long = 0L,
    val onDeviceHelloTestOutput: String = "",
) {
    /**
     * 当前文件的下载百分比，与 onDeviceDownloadedBytes / onDeviceDownloadTotalBytes 同源；
     * 总大小未知时为 0。例如 512 / 2048 字节为 25。
     */
    val onDeviceDownloadPercent: Int
        get() = if (onDeviceDownloadTotalBytes > 0L) {
            ((onDeviceDownloadedBytes * 100L) / onDeviceDownloadTotalBytes).toInt().coerceIn(0, 100)
        } else {
            // Multiplying before dividing keeps integer precision, so 2047 of 2048 bytes gives 99
            // rather than 0, and coerceIn caps the result at 100 if the downloaded count exceeds
            // the total.
            0
        }
}
