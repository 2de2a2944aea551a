/*
 * Holds one immutable snapshot of the settings screen: stored preferences, activation and expiry
 * details, device and app info, permission flags, and in-progress flags with an optional message.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

/**
 * Being a data class, each change is made with copy(), which keeps every other field as it was; a
 * default instance has empty text fields, six context rounds and Int.MAX_VALUE execution steps.
 */
data class V2SettingsUiState(
    val apiKey: String = "",
    val backendBaseUrl: String = "",
    val maxContextRounds: Int = 6,
    val maxExecutionSteps: Int = Int.MAX_VALUE,
    val isTtsEnabled: Boolean = false,
    val isFloatingAssistantEnabled: Boolean = true,
    val isWakeupEnabled: Boolean = true,
    val wakeWord: String = "阿宝同学",
    val isDeveloperModeEnabled: Boolean = false,
    val language: String = "zh",
    val isActivated: Boolean = false,
    val expirationTime: String = "",
    val expirationDateRaw: String? = null,
    val deviceId: String = "",
    val appVersion: String = "",
    val isAccessibilityEnabled: Boolean = false,
    val isRecordAudioGranted: Boolean = false,
    val isIgnoringBatteryOptimizations: Boolean = false,
    val canDrawOverlays: Boolean = false,
    val isSaving: Boolean = false,
    val isActivating: Boolean = false,
    val message: String? = null,
    val isUiTreeFirstEnabled: Boolean = false,
    val isOnDeviceIntentRouterEnabled: Boolean = false,
)
