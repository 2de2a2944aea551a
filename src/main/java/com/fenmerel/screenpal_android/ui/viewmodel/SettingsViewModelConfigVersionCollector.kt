package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelConfigVersionCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
                    // configVersion is taken as emitted, with no clamping or minimum.
                    viewModel._uiState.value = viewModel._uiState.value.copy(configVersion = value)
    }
}
