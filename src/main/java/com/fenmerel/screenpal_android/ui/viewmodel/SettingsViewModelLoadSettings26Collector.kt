/*
 * Stores an emitted expiry value twice in the UI state: raw as expiryAt, and as the display string
 * expiryDate from the activation manager's formatExpiryDate.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelLoadSettings26Collector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(
                        expiryDate = viewModel.activationManager.formatExpiryDate(value),
                        expiryAt = value
                    )
    }
}
