/*
 * Shows the accessibility-service-not-enabled error in UI state, leaving every other field
 * unchanged.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.R

suspend fun AgentRuntime.notifyInstructionServiceDisabled() {
    _uiState.value = _uiState.value.copy(error = application.getString(R.string.accessibility_service_not_enabled))
}
