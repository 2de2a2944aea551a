package com.fenmerel.screenpal_android.core.agent

import java.util.UUID

/**
 * 对话中的一条消息。[role] 为 "user" 或 "assistant"；[isError] 的消息以红色显示，可关闭；
 * [feedback] 为用户评价：1 赞、-1 踩、0 未评价。
 */
data class AgentChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val isError: Boolean = false,
    val feedback: Int = 0,
)

/**
 * 智能体运行状态，聊天页、悬浮助手和指令创建页共同观察。
 *
 * @property isLoading 任务或指令集正在执行
 * @property progressMessage 当前进度提示，空字符串表示没有
 * @property statusText 指令集回放的结束状态（完成、失败或已停止）
 * @property taskCompletedMessage 最近一个任务完成时给用户的结论
 * @property currentApp 前台应用包名
 * @property isReplayPlaying 正在回放指令集
 * @property pendingShortcut 等待用户确认加入快捷指令的指令
 * @property currentTaskId 当前对话对应的任务 id
 * @property steps 当前任务已执行的步骤说明
 */
data class AgentUiState(
    val isLoading: Boolean = false,
    val messages: List<AgentChatMessage> = emptyList(),
    val error: String? = null,
    val progressMessage: String = "",
    val statusText: String? = null,
    val taskCompletedMessage: String? = null,
    val currentApp: String? = null,
    val isReplayPlaying: Boolean = false,
    val pendingShortcut: String? = null,
    val currentTaskId: String? = null,
    val steps: List<String> = emptyList(),
)
