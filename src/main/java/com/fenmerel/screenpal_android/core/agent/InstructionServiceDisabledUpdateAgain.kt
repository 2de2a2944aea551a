/*
 * Sets the UI error to the accessibility-service-not-enabled text; other state fields keep their
 * values.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.R

suspend fun AgentRuntime.notifyInstructionServiceDisabledAgain() {
    _uiState.value = _uiState.value.copy(error = application.getString(R.string.accessibility_service_not_enabled))
}
