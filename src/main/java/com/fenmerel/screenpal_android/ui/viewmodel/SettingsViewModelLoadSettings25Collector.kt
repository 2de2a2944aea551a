/*
 * Mirrors an emitted activation flag into the settings UI state, pairing it with a localized
 * status string, and on true asks the view model to recheck activation.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import com.fenmerel.screenpal_android.R
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelLoadSettings25Collector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                    // Both fields change in one copy, so isActivated and activationStatus never
                    // disagree within a single state value.
                    viewModel._uiState.value = viewModel._uiState.value.copy(
                        isActivated = value,
                        activationStatus = if (value)
                            viewModel.getApplication<Application>().getString(R.string.activated)
                        else
                            viewModel.getApplication<Application>().getString(R.string.not_activated)
                    )
                    // 若已激活，重新校验授权状态
                    if (value) viewModel.checkActivationStatus()
    }
}
