package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelOnDeviceIntentRouterEnabledCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                    // Updates only isOnDeviceIntentRouterEnabled; all other UI state fields are carried over.
                    viewModel._uiState.value = viewModel._uiState.value.copy(isOnDeviceIntentRouterEnabled = value)
    }
}
