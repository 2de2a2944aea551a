package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelMaxContextRoundsCollector(private val viewModel: V2SettingsViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Each emission replaces only maxContextRounds; the count is stored without clamping.
        viewModel._uiState.update { it.copy(maxContextRounds = value) }
    }
}
