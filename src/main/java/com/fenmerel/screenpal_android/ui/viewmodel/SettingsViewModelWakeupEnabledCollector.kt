package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelWakeupEnabledCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emission copies the current state, changing only isWakeupEnabled.
        viewModel._uiState.value = viewModel._uiState.value.copy(isWakeupEnabled = value)
    }
}
