/*
 * Copies each emitted API key into the view model's UI state, storing null as an empty string.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelApiKeyCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(apiKey = value ?: "")
    }
}
