package com.fenmerel.screenpal_android.ui_v2.viewmodel

import com.fenmerel.screenpal_android.core.agent.AgentChatMessage
import com.fenmerel.screenpal_android.data.preference.Task

/**
 * 聊天页状态：对话消息、输入栏、语音输入与朗读开关，以及抽屉里的历史任务。
 *
 * @property quickCommands 欢迎页上的示例指令（最近用过的不同指令）
 * @property currentMessageIndex 正在执行的用户消息下标，空闲时为 -1
 * @property currentResponseIndex 正在执行时最后一条助手消息的下标，没有时为 -1
 * @property messageVersion 消息列表每变化一次加一，用于滚动到底部
 * @property activeWebSearchQuery 正在进行的联网搜索关键词，没有时为 null
 * @property thinkingContent 执行中的进度提示
 */
data class V2ChatUiState(
    val messages: List<AgentChatMessage> = emptyList(),
    val quickCommands: List<String> = emptyList(),
    val currentMessageIndex: Int = -1,
    val currentResponseIndex: Int = -1,
    val messageVersion: Int = 0,
    val activeWebSearchQuery: String? = null,
    val inputText: String = "",
    val isSending: Boolean = false,
    val isListening: Boolean = false,
    val isProcessingVoice: Boolean = false,
    val voiceError: String? = null,
    val isTaskRunning: Boolean = false,
    val thinkingContent: String = "",
    val isTtsEnabled: Boolean = false,
    val historyTasks: List<Task> = emptyList(),
    val currentTaskId: String? = null,
)
