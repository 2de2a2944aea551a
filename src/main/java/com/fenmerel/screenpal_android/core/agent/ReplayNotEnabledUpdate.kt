/*
 * Stops the replay flag and shows the accessibility-service-not-enabled error in one state update.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.R

suspend fun AgentRuntime.notifyReplayServiceDisabled() {
    _uiState.value = _uiState.value.copy(isReplayPlaying = false, error = application.getString(R.string.accessibility_service_not_enabled))
}
