/*
 * Replaces the UI error with the not-enabled text through a copy; nothing else changes.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.R

suspend fun AgentRuntime.notifySkillServiceDisabledAgain() {
    _uiState.value = _uiState.value.copy(error = application.getString(R.string.accessibility_service_not_enabled))
}
