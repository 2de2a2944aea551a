package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 刷新模型状态并更新状态文本。
 *
 * @param ok 加载是否成功。
 * @param context 用于检测模型的 Context。
 * @param isDownloaded 下载状态。
 * @param isLoaded 加载状态。
 * @param status 状态消息。
 *
 * 决策逻辑：加载完成后刷新状态并根据结果显示成功/失败。
 */
internal suspend fun setLoadResultStatus(
    ok: Boolean,
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The refresh completes before the text is set, so the flags are re-read before the result is
    // shown.
    refreshModelStatus(context, isDownloaded, isLoaded)
    // Only ok picks the text. The refreshed flags are not consulted.
    status.value = if (ok) "模型已加载" else "模型加载失败"
}
