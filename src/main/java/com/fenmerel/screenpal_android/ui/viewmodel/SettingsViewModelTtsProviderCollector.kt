/*
 * Copies the emitted TTS provider into the UI state; unlike the ASR collectors, null is kept
 * rather than turned into "".
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelTtsProviderCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel._uiState.value = viewModel._uiState.value.copy(ttsProvider = value)
    }
}
