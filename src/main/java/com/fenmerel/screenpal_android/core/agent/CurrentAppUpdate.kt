/*
 * Stores the current app name in UI state, then broadcasts it.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.agent.framework.CurrentAppUpdateMessage

suspend fun AgentRuntime.updateCurrentApp(appName: String?) {
    _uiState.value = _uiState.value.copy(currentApp = appName)
    // Null becomes an empty string; no bus means no message is sent.
    agentOrchestrator.agentBus?.tryEmit(CurrentAppUpdateMessage(appName ?: ""))
}
