/*
 * Writes each emitted model name into the UI state's model field as is, leaving every other field
 * untouched.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelModelNameCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(model = value)
    }
}
