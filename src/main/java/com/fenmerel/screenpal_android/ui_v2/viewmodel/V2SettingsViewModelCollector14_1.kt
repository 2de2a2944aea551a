/*
 * Stores each emitted expiry value in the settings UI state, both raw and formatted.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelCollector14_1(private val viewModel: V2SettingsViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val formatted = viewModel.activationManager.formatExpiryDate(value)
        // Both fields are set in one update, so observers see the raw and formatted values
        // together.
        viewModel._uiState.update { it.copy(expirationDateRaw = value, expirationTime = formatted) }
    }
}
