package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelAsrUrlCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
                    // A null asrUrl becomes an empty string, so the UI state stays non-null.
                    viewModel._uiState.value = viewModel._uiState.value.copy(asrUrl = value ?: "")
    }
}
