package com.fenmerel.screenpal_android.recording

/** 一次录制的结果：按时间排序的操作、录制时的屏幕尺寸和总时长（毫秒）。 */
data class RecordingResult(
    val actions: List<RecordedAction>,
    val screenWidth: Int,
    val screenHeight: Int,
    val totalDuration: Long,
)
