package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelVolcengineApiKeyCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null is kept as-is here, unlike the activation-code and ASR-model collectors.
        viewModel._uiState.value = viewModel._uiState.value.copy(volcengineApiKey = value)
    }
}
