/*
 * Passes each agent runtime UI state, after a debug log line, to the state manager, then to the
 * side-effect handler, then to the steps UI.
 */
package com.fenmerel.screenpal_android.overlay

import android.util.Log
import com.fenmerel.screenpal_android.core.agent.AgentRuntime
import kotlinx.coroutines.flow.collectLatest

internal suspend fun FloatingAssistantService.bindRuntime(runtime: AgentRuntime) {
    // A newer state cancels unfinished handling of the previous one.
    runtime.uiState.collectLatest { state ->
        Log.d("FloatingAssistant", "bindRuntime: received state update - isLoading=${state.isLoading}, messages=${state.messages.size}, error=${state.error}")
        stateManager.updateRuntimeState(state)
        handleSideEffects(state)
        stepsManager.updateUiFromState(state)
    }
}
