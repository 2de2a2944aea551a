/*
 * Clears isReplayPlaying and sets the not-enabled error together in a single UI state assignment.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.R

suspend fun AgentRuntime.notifyReplayServiceDisabledAgain() {
    _uiState.value = _uiState.value.copy(isReplayPlaying = false, error = application.getString(R.string.accessibility_service_not_enabled))
}
