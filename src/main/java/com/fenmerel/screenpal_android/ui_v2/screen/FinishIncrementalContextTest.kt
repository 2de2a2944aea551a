package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * 完成压测并刷新状态。
 *
 * @param context 用于刷新模型状态的 Context。
 * @param isDownloaded 下载状态。
 * @param isLoaded 加载状态。
 * @param endMs 结束时间戳。
 * @param status 状态文本。
 * @param selectedTabIndex 当前选中的结果页签。
 *
 * 决策逻辑：刷新模型状态并记录结束时间戳，切回第一个页签。
 */
internal suspend fun finishIncrementalContextTest(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    endMs: MutableLongState,
    status: MutableState<String>,
    selectedTabIndex: MutableState<Int>
) {
    // The refresh runs before the end time is taken, so its duration counts toward the recorded
    // run.
    refreshModelStatus(context, isDownloaded, isLoaded)
    endMs.longValue = System.currentTimeMillis()
    status.value = "递增上下文压测完成"
    // Returns to the first tab, as start does.
    selectedTabIndex.value = 0
}
