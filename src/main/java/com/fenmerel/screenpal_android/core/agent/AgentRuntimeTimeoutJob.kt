/*
 * Waits five minutes, then, if the UI state still shows loading, publishes a timeout error on the
 * main dispatcher and afterwards cancels the task and bus-collection jobs and cleans up the
 * orchestrator's agents.
 */
package com.fenmerel.screenpal_android.core.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Timeout watcher for startTaskInternal: after 5 minutes force-stop if still loading.
 */
suspend fun AgentRuntime.runTimeoutJob() {
    kotlinx.coroutines.delay(300_000) // 5 minutes
    if (_uiState.value.isLoading) {
        android.util.Log.w("AgentRuntime", "Task timeout after 5 minutes, forcing stop")
        withContext(Dispatchers.Main.immediate) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = "任务执行超时（5分钟），已自动停止",
                progressMessage = ""
            )
        }
        // The error state is set before the jobs are cancelled, so the timeout message is in place
        // before collection stops.
        taskJob?.cancel()
        busCollectionJob?.cancel()
        agentOrchestrator.cleanupAgents()
    }
}
