package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelAsrApiKeyCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
                    // A missing ASR key is stored as an empty string, not null.
                    viewModel._uiState.value = viewModel._uiState.value.copy(asrApiKey = value ?: "")
    }
}
