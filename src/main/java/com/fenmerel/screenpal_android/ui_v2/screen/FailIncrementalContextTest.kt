package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * 压测失败时更新状态。
 *
 * @param e 捕获的异常。
 * @param context 用于刷新模型状态的 Context。
 * @param isDownloaded 下载状态。
 * @param isLoaded 加载状态。
 * @param endMs 结束时间戳。
 * @param status 状态文本。
 * @param selectedTabIndex 当前选中的结果页签。
 *
 * 决策逻辑：刷新模型状态，记录结束时间戳，展示异常信息或默认提示。
 */
internal suspend fun failIncrementalContextTest(
    e: Exception,
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    endMs: MutableLongState,
    status: MutableState<String>,
    selectedTabIndex: MutableState<Int>
) {
    // Runs first. If it throws, neither the end time nor the message is set.
    refreshModelStatus(context, isDownloaded, isLoaded)
    // The end time is recorded on failure too, so a failed run still has both timestamps.
    endMs.longValue = System.currentTimeMillis()
    // An exception with a null message falls back to the generic stress-test failure text.
    status.value = e.message ?: "压测失败"
    selectedTabIndex.value = 0
}
