package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelAliyunVoiceCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                    // aliyunVoice is stored as emitted; an empty string is kept.
                    viewModel._uiState.value = viewModel._uiState.value.copy(aliyunVoice = value)
    }
}
