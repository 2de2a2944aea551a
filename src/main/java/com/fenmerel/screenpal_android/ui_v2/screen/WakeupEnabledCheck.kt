/*
 * Turns wake-up on only when OperationGuard approves, passing AI allowed, wake-up required, and
 * the current API key and activation state. A refusal leaves the setting untouched, and because
 * the function suspends it must run in a coroutine.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.State

import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsViewModel
import com.fenmerel.screenpal_android.util.OperationGuard

internal suspend fun checkWakeupEnabled(
    operationGuard: OperationGuard,
    viewModel: SettingsViewModel,
    uiState: State<SettingsUiState>,
) {
    val allowed = operationGuard.check(
        allowAI = true,
        requireWakeup = true,
        hasApiKey = (uiState.value).apiKey,
        isActivated = (uiState.value).isActivated,
    )
    // Only the approved case writes anything; nothing here sets wake-up back to false.
    if (allowed) viewModel.updateWakeupEnabled(true)
}
