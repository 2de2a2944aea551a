package com.fenmerel.screenpal_android.core.agent.framework

/**
 * 持有当前任务的 [AgentBus]；任务开始时创建，停止或超时时由 [cleanupAgents] 释放。
 */
class AgentOrchestrator {
    @Volatile
    var agentBus: AgentBus? = null
        private set

    fun createBus(): AgentBus = AgentBus().also { agentBus = it }

    fun cleanupAgents() {
        agentBus = null
    }
}
