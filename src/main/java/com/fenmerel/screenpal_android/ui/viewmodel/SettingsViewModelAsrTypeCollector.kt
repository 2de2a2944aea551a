package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelAsrTypeCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                    // Replaces asrType alone; it is not compared with the other ASR fields
                    // here.
                    viewModel._uiState.value = viewModel._uiState.value.copy(asrType = value)
    }
}
