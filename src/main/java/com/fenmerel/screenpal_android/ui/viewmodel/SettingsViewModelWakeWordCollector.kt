package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelWakeWordCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                    // The wake word is stored unchanged, without validation or normalization.
                    viewModel._uiState.value = viewModel._uiState.value.copy(wakeWord = value)
    }
}
