package com.fenmerel.screenpal_android.core.agent.framework

/**
 * 任务执行过程中经 [AgentBus] 传给界面的消息。
 */
interface AgentMessage

/** 执行进度提示（显示在输入栏的运行卡片上）。 */
data class ProgressUpdateMessage(val text: String) : AgentMessage

/** 完成了一步操作：[description] 记入当前任务的步骤列表。 */
data class StepUpdateMessage(val description: String) : AgentMessage
