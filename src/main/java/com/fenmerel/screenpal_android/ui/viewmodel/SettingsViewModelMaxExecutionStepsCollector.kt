/*
 * Copies each emitted maxExecutionSteps value into the settings UI state unchanged, with no bounds
 * check or clamping.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelMaxExecutionStepsCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(maxExecutionSteps = value)
    }
}
