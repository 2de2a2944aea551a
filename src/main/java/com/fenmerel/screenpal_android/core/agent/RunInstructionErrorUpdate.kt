/*
 * Ends replay in UI state and shows the exception's message, which may be null.
 */
package com.fenmerel.screenpal_android.core.agent

suspend fun AgentRuntime.showRunInstructionError(e: Exception) {
    _uiState.value = _uiState.value.copy(isReplayPlaying = false, error = e.message)
}
