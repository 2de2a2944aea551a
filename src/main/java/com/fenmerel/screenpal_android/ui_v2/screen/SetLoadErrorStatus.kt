package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 处理加载失败的状态更新。
 *
 * @param e 捕获的异常。
 * @param context 用于检测模型的 Context。
 * @param isDownloaded 下载状态。
 * @param isLoaded 加载状态。
 * @param status 状态消息。
 *
 * 决策逻辑：刷新状态并展示异常信息或默认提示。
 */
internal suspend fun setLoadErrorStatus(
    e: Exception,
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The flags are refreshed even on failure, so they are re-read after the failed load.
    refreshModelStatus(context, isDownloaded, isLoaded)
    // An exception with a null message falls back to the generic load-failure text.
    status.value = e.message ?: "模型加载失败"
}
