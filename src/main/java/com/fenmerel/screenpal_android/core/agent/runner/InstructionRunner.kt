package com.fenmerel.screenpal_android.core.agent.runner

import android.content.Context
import android.graphics.PointF
import android.util.Log
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 按顺序回放指令集的步骤：每步先等待 delayMs，再经无障碍服务执行。
 * 坐标是录制屏幕上的像素，按当前屏幕与录制屏幕的比例缩放。
 */
class InstructionRunner(private val context: Context) {

    private val _state = MutableStateFlow(RunnerState.IDLE)
    val state: StateFlow<RunnerState> = _state.asStateFlow()

    private val _currentStepIndex = MutableStateFlow(-1)

    /** 正在执行的步骤下标（从 0 开始），开始前为 -1。 */
    val currentStepIndex: StateFlow<Int> = _currentStepIndex.asStateFlow()

    @Volatile
    private var stopRequested = false

    /** 从指令库读取 [instructionSetId] 的步骤并执行。 */
    suspend fun run(
        instructionSetId: String,
        width: Int,
        height: Int,
        recordedWidth: Int,
        recordedHeight: Int,
        rotation: Int,
    ) {
        val app = context.applicationContext as ScreenPalApplication
        val steps = app.instructionRepository.getStepsForInstructionSet(instructionSetId)
        runWithSteps(steps, width, height, recordedWidth, recordedHeight, rotation)
    }

    /** 执行给定的步骤；返回时 [state] 已是结束状态。 */
    suspend fun runWithSteps(
        steps: List<InstructionStepEntity>,
        width: Int,
        height: Int,
        recordedWidth: Int,
        recordedHeight: Int,
        rotationDegrees: Int,
    ) {
        stopRequested = false
        _currentStepIndex.value = -1
        _state.value = RunnerState.RUNNING
        val service = ScreenPalAccessibilityService.instance
        if (service == null) {
            Log.w(TAG, "accessibility service not running")
            _state.value = RunnerState.FAILED
            return
        }
        // 横竖屏不同时，录制尺寸的宽高对调后再计算比例
        val (baseWidth, baseHeight) =
            if (rotationDegrees % 180 != 0) recordedHeight to recordedWidth else recordedWidth to recordedHeight
        val scaleX = if (baseWidth > 0) width.toFloat() / baseWidth else 1f
        val scaleY = if (baseHeight > 0) height.toFloat() / baseHeight else 1f
        try {
            for ((index, step) in steps.withIndex()) {
                if (stopRequested) break
                _currentStepIndex.value = index
                if (step.delayMs > 0) delay(step.delayMs)
                if (stopRequested) break
                if (!perform(service, step, scaleX, scaleY)) {
                    Log.w(TAG, "step $index (${step.type}) failed")
                    _state.value = RunnerState.FAILED
                    return
                }
            }
            _state.value = if (stopRequested) RunnerState.STOPPED else RunnerState.COMPLETED
        } catch (e: CancellationException) {
            _state.value = RunnerState.STOPPED
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "run failed", e)
            _state.value = RunnerState.FAILED
        }
    }

    /** 请求停止：当前步骤结束后不再继续。 */
    fun stop() {
        stopRequested = true
        if (_state.value == RunnerState.IDLE) _state.value = RunnerState.STOPPED
    }

    private suspend fun perform(
        service: ScreenPalAccessibilityService,
        step: InstructionStepEntity,
        scaleX: Float,
        scaleY: Float,
    ): Boolean {
        val params = runCatching { JSONObject(step.params.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        fun point(o: JSONObject) = PointF(o.optDouble("x").toFloat() * scaleX, o.optDouble("y").toFloat() * scaleY)
        fun points(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { point(array!!.getJSONObject(it)) }
        return when (step.type.replace("_", "").lowercase()) {
            "tap", "click" -> point(params).let { service.click(it.x, it.y) }
            "longpress", "longclick" -> point(params).let { service.click(it.x, it.y, params.optLong("duration", 800L)) }
            "swipe", "scroll", "drag", "longpressswipe", "longpressdrag" -> {
                val path = points(params.optJSONArray("path")).ifEmpty {
                    listOf(
                        PointF(params.optDouble("startX").toFloat() * scaleX, params.optDouble("startY").toFloat() * scaleY),
                        PointF(params.optDouble("endX").toFloat() * scaleX, params.optDouble("endY").toFloat() * scaleY),
                    )
                }
                service.swipePath(path, params.optLong("duration", 300L))
            }
            "multitap", "batchtap" -> points(params.optJSONArray("points")).all { service.click(it.x, it.y) }
            "type", "input", "text", "settext" -> service.inputText(params.optString("text"))
            "back" -> service.back()
            "home" -> service.home()
            "launch" -> service.launchApp(params.optString("package"))
            "wait" -> {
                delay(params.optLong("duration", 1000L))
                true
            }
            else -> false
        }
    }

    private companion object {
        const val TAG = "InstructionRunner"
    }
}
