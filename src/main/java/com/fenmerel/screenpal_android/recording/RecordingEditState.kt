package com.fenmerel.screenpal_android.recording

/**
 * 录制编辑页的状态。
 *
 * 时间轴：[startDelay]（第一个操作之前）+ [baseActionsDuration]（第一个到最后一个操作）+ [endDelay]
 * = [totalDuration]；[firstActionTime] 是第一个操作的时间。
 */
data class RecordingEditState(
    val actions: List<EditableAction> = emptyList(),
    val screenWidth: Int = 0,
    val screenHeight: Int = 0,
    val totalDuration: Long = 0L,
    val baseActionsDuration: Long = 0L,
    val startDelay: Long = 0L,
    val endDelay: Long = 0L,
    val firstActionTime: Long = 0L,
    val focusedActionId: String? = null,
    val focusedPointIndex: Int? = null,
    val screenshotPath: String? = null,
) {
    val selectedCount: Int
        get() = actions.count { it.isSelected }
}
