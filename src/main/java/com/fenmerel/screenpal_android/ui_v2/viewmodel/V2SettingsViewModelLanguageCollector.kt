package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelLanguageCollector(private val viewModel: V2SettingsViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emission replaces only language; the value is stored without any validation.
        viewModel._uiState.update { it.copy(language = value) }
    }
}
