package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 更新为未下载状态。
 *
 * @param context 用于检测模型的 Context。
 * @param isDownloaded 下载状态。
 * @param isLoaded 加载状态。
 * @param status 状态消息。
 *
 * 决策逻辑：未下载时进行状态刷新并提示用户先下载。
 */
internal suspend fun setNotDownloadedStatus(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>
) {
    // Runs first, so the message below is written only after the refresh returns. If it throws,
    // the old text stays.
    refreshModelStatus(context, isDownloaded, isLoaded)
    status.value = "模型未下载，请先到设置页下载端侧模型"
}
