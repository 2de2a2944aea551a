package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.core.agent.runner.RunnerState
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.data.preference.TaskState
import com.fenmerel.screenpal_android.data.preference.TaskStep
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.recording.RecordedAction
import org.json.JSONArray
import org.json.JSONObject

/** 预演（指令创建页回放草稿）开始时加入任务历史的任务，指令为指令集标题。 */
internal suspend fun AgentRuntime.addPreviewTask(instructionSetId: String): Task {
    val app = application as ScreenPalApplication
    val set = app.instructionRepository.getInstructionSetById(instructionSetId)
    return Task(prompt = set?.title.orEmpty()).also { app.taskRepository.addTask(it) }
}

/**
 * 预演回放结束后（界面结束加载之前）把执行过的步骤和结论写入任务，并设为任务结论；
 * 每步记为执行器动作，指令创建页由它生成指令集。
 */
internal suspend fun AgentRuntime.recordPreviewTask(
    task: Task,
    steps: List<InstructionStepEntity>,
    runner: InstructionRunner,
    recordedWidth: Int,
    recordedHeight: Int,
) {
    val state = runner.state.value
    val index = runner.currentStepIndex.value
    val executed = when (state) {
        RunnerState.COMPLETED -> steps.size
        RunnerState.FAILED -> index + 1
        else -> index
    }
    val message = when (state) {
        RunnerState.COMPLETED -> "指令集执行完成"
        RunnerState.FAILED -> "指令集执行失败"
        else -> "指令集执行已停止"
    }
    val taskSteps = steps.take(executed.coerceAtLeast(0)).mapIndexed { i, step ->
        TaskStep(
            description = step.description.ifBlank { step.type },
            action = executorAction(step, recordedWidth, recordedHeight).toString(),
            success = state != RunnerState.FAILED || i < index,
        )
    }
    (application as ScreenPalApplication).taskRepository.updateTask(
        task.copy(steps = taskSteps, state = TaskState(goal = task.prompt, note = message))
    )
    _uiState.value = _uiState.value.copy(taskCompletedMessage = message)
}

/** 回放步骤（录制屏幕像素）对应的执行器动作，坐标为 0..1000 的相对坐标；预演和技能按键集的任务步骤都按它记录。 */
internal fun executorAction(step: InstructionStepEntity, width: Int, height: Int): JSONObject {
    val params = runCatching { JSONObject(step.params.ifBlank { "{}" }) }.getOrElse { JSONObject() }
    fun point(x: String, y: String) = JSONArray().put(params.optDouble(x) * 1000 / width).put(params.optDouble(y) * 1000 / height)
    val action = JSONObject().put("action_type", "do")
    val type = step.type.replace("_", "").lowercase()
    // The type's aliases (click, long_press, input, scroll…) as recording names them.
    return when (RecordedAction(type, emptyMap(), 0L).normalizeActionType().actionType) {
        "tap" -> action.put("action", "tap").put("element", point("x", "y"))
        "longPress" -> action.put("action", "long_press").put("element", point("x", "y"))
        "swipe" -> action.put("action", "swipe").put("start", point("startX", "startY"))
            .put("end", point("endX", "endY")).put("duration", params.optLong("duration", 300L))
        "type" -> action.put("action", "type").put("text", params.optString("text"))
        "launch" -> action.put("action", "launch").put("package", params.optString("package"))
        "wait" -> action.put("action", "wait").put("duration", params.optLong("duration", 1000L))
        else -> action.put("action", type)
    }
}
