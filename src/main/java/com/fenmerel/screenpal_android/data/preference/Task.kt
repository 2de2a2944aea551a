package com.fenmerel.screenpal_android.data.preference

import java.util.UUID

/**
 * 一次对话任务（聊天历史中的一条）：用户的指令、执行过的步骤和规划状态。
 *
 * @property id 任务 id
 * @property prompt 用户指令（重命名时改的也是它）
 * @property steps 按执行顺序记录的步骤
 * @property state 规划结果；尚未规划时为 null
 * @property createdAt 创建时间（毫秒）
 */
data class Task(
    val id: String = UUID.randomUUID().toString(),
    val prompt: String,
    val steps: List<TaskStep> = emptyList(),
    val state: TaskState? = null,
    val createdAt: Long = System.currentTimeMillis()
)

/**
 * 任务执行中的一步。
 *
 * @property description 这一步做了什么（界面显示的文字）
 * @property action 执行的动作（JSON 字符串），没有动作时为 null
 * @property success 动作是否执行成功
 * @property timestamp 执行时间（毫秒）
 */
data class TaskStep(
    val description: String,
    val action: String? = null,
    val success: Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
)

/**
 * 任务的规划状态：目标拆成的子任务、规划摘要和给用户的备注。
 */
data class TaskState(
    val goal: String = "",
    val subtasks: List<Subtask> = emptyList(),
    val summary: String? = null,
    val note: String? = null
)

/**
 * 规划中的一个子任务。
 */
data class Subtask(
    val id: Int,
    val description: String,
    val status: String = "PENDING"
)
