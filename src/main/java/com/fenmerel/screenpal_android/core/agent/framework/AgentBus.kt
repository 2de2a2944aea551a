package com.fenmerel.screenpal_android.core.agent.framework

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 一次任务内各执行环节与界面之间的消息总线。
 * 不等待订阅者：缓冲已满时 [tryEmit] 丢弃该消息并返回 false。
 */
class AgentBus {
    private val _events = MutableSharedFlow<AgentMessage>(extraBufferCapacity = 64)

    val events: SharedFlow<AgentMessage> = _events.asSharedFlow()

    fun tryEmit(message: AgentMessage): Boolean = _events.tryEmit(message)
}
