package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableState

/**
 * 设置 UI 状态为加载中。
 *
 * @param status 状态消息。
 */
internal suspend fun setLoadingStatus(status: MutableState<String>) {
    // Overwrites any earlier message and leaves the other state untouched.
    status.value = "加载中…"
}
