/*
 * Ignores each emitted Boolean and only asks the view model to recheck the accessibility service.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AccessibilityStateCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.checkAccessibilityService()
    }
}
