package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * 初始化压测状态与时间戳。
 *
 * @param isRunning 是否运行中。
 * @param status 状态文本。
 * @param output 输出文本。
 * @param outputStruct 结构化输出文本。
 * @param selectedTabIndex 当前选中的结果页签。
 * @param startMs 开始时间戳。
 * @param endMs 结束时间戳。
 *
 * 决策逻辑：重置运行态与输出文本，记录开始时间。
 */
internal suspend fun startIncrementalContextTest(
    isRunning: MutableState<Boolean>,
    status: MutableState<String>,
    output: MutableState<String>,
    outputStruct: MutableState<String>,
    selectedTabIndex: MutableState<Int>,
    startMs: MutableLongState,
    endMs: MutableLongState
) {
    isRunning.value = true
    status.value = "递增上下文压测中…"
    // Both outputs are cleared so text from an earlier run never mixes with this one.
    output.value = ""
    outputStruct.value = ""
    selectedTabIndex.value = 0
    // This is wall-clock time, so a device clock change during the run skews any duration.
    startMs.longValue = System.currentTimeMillis()
    // Zero marks the run as unfinished until the finish or fail handler records the end time.
    endMs.longValue = 0L
}
