/*
 * Copies each emitted voiceprint match threshold into the UI state as a Float, with no range check
 * or rounding here.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelVoiceprintThresholdCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(voiceprintMatchThreshold = value)
    }
}
