/*
 * Copies each emitted language preference into SettingsViewModel's UI state, replacing the state
 * with a copy whose language field is the emitted string.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelLanguageCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                    // Replaces language alone, leaving the other fields
                    // untouched.
                    viewModel._uiState.value = viewModel._uiState.value.copy(language = value)
    }
}
