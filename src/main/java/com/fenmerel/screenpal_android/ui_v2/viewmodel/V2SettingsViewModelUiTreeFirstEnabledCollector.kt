package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelUiTreeFirstEnabledCollector(private val viewModel: V2SettingsViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emission replaces only isUiTreeFirstEnabled and leaves the other settings fields
        // unchanged.
        viewModel._uiState.update { it.copy(isUiTreeFirstEnabled = value) }
    }
}
