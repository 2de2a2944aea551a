/*
 * Rebuilds a RecordingResult from stored (type, params JSON, delay) triples so saved steps can be
 * edited again. Each timestamp is the running sum of delays, so delays 100 and 200 give timestamps
 * 100 and 300, and a total of 300.
 */
package com.fenmerel.screenpal_android.recording

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 把已保存的步骤（类型、参数 JSON、执行前等待毫秒数）还原为录制结果，供录制编辑页再次编辑。
 * 时间由等待时间累加得出；录制屏幕尺寸未知时为 0。
 */
fun recordingResultFromSteps(
    steps: List<Triple<String, String, Long>>,
    screenWidth: Int = 0,
    screenHeight: Int = 0,
): RecordingResult {
    val mapType = object : TypeToken<Map<String, Any>>() {}.type
    var time = 0L
    val actions = steps.map { (type, paramsJson, delayMs) ->
        time += delayMs
        // Malformed JSON or a null result becomes empty params, so one bad step does not stop the
        // restore.
        val params: Map<String, Any> = runCatching { Gson().fromJson<Map<String, Any>>(paramsJson, mapType) }.getOrNull() ?: emptyMap()
        RecordedAction(type, params, time, delayMs).normalizeActionType()
    }
    return RecordingResult(actions, screenWidth, screenHeight, time)
}
