package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelUiTreeFirstEnabledCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                    // Copies only isUiTreeFirstEnabled into the UI state; every other field is
                    // kept.
                    viewModel._uiState.value = viewModel._uiState.value.copy(isUiTreeFirstEnabled = value)
    }
}
