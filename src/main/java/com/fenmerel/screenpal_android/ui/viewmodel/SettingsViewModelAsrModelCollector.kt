package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelAsrModelCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null ASR model is stored as an empty string in the UI state.
        viewModel._uiState.value = viewModel._uiState.value.copy(asrModel = value ?: "")
    }
}
