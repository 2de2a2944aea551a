package com.fenmerel.screenpal_android.ui_v2.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelCollector13_1(private val viewModel: V2SettingsViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emission replaces only isActivated, leaving the other UI settings
        // untouched.
        viewModel._uiState.update { it.copy(isActivated = value) }
    }
}
