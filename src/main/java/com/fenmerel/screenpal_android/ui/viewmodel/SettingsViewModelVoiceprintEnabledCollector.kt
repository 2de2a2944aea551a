/*
 * Stores the emitted voiceprint switch and, in the same copy, refreshes voiceprintReady from the
 * voiceprint manager's isEnrolled, so readiness is re-read on each emission of this flag.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelVoiceprintEnabledCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(
                        voiceprintEnabled = value,
                        voiceprintReady = viewModel.voiceprintManager.isEnrolled()
                    )
    }
}
