/*
 * Puts the accessibility-service-not-enabled text into the UI error, keeping all other state.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.R

suspend fun AgentRuntime.notifySkillServiceDisabled() {
    _uiState.value = _uiState.value.copy(error = application.getString(R.string.accessibility_service_not_enabled))
}
