package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Mirrors the nullable API key into UI state; a null value becomes an empty string.
 */
internal class V2SettingsViewModelApiKeyCollector(private val viewModel: V2SettingsViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel._uiState.update { it.copy(apiKey = value ?: "") }
    }
}
