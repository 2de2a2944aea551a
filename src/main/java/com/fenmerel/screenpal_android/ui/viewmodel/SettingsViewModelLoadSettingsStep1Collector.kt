package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelLoadSettingsStep1Collector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null activation code is stored as an empty string, never as null.
        viewModel._uiState.value = viewModel._uiState.value.copy(activationCode = value ?: "")
    }
}
