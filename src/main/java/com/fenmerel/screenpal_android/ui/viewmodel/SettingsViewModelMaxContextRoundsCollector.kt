package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelMaxContextRoundsCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
                    // Copies maxContextRounds as emitted; the value is not range-checked here.
                    viewModel._uiState.value = viewModel._uiState.value.copy(maxContextRounds = value)
    }
}
