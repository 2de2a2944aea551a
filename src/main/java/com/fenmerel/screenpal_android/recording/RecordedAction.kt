package com.fenmerel.screenpal_android.recording

import com.google.gson.Gson

/**
 * 录制到的一个操作。
 *
 * [actionType]: tap、longPress、swipe、longPressSwipe、multiTap、type。
 * [params]: 坐标为录制屏幕上的像素，x/y（点击、长按）、path（滑动路径，[{x, y}]）、
 * points（批量点击，[{x, y}]）、duration（毫秒）、text（输入的文字）。
 * [timestamp] 是距录制开始的毫秒数，[delayBefore] 是距上一个操作（第一个操作为录制开始）的毫秒数，
 * [progress] 是操作在总时长上的位置（0..1）。
 */
data class RecordedAction(
    val actionType: String,
    val params: Map<String, Any>,
    val timestamp: Long,
    val delayBefore: Long = 0L,
    val progress: Float = 0f,
) {
    /** 参数的 JSON 形式，保存为指令步骤时使用。 */
    val paramsJson: String
        get() = Gson().toJson(params)

    /** 把别名（click、long_press、input、scroll…）统一成录制使用的操作类型。 */
    fun normalizeActionType(): RecordedAction {
        val normalized = when (actionType.replace("_", "").lowercase()) {
            "tap", "click" -> "tap"
            "longpress", "longclick" -> "longPress"
            "swipe", "scroll", "drag" -> "swipe"
            "longpressswipe", "longpressdrag" -> "longPressSwipe"
            "multitap", "batchtap" -> "multiTap"
            "type", "input", "text", "settext" -> "type"
            else -> actionType
        }
        return if (normalized == actionType) this else copy(actionType = normalized)
    }
}
