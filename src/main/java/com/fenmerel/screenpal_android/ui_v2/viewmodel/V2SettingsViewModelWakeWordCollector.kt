package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelWakeWordCollector(private val viewModel: V2SettingsViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emission replaces only wakeWord; the value is stored without validation.
        viewModel._uiState.update { it.copy(wakeWord = value) }
    }
}
