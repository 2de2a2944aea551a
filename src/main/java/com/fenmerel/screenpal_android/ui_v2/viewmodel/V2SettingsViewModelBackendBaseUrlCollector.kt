/*
 * Mirrors each emitted backend URL into the settings UI state and replaces the view model's
 * backend client to match.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application

import com.fenmerel.screenpal_android.network.BackendClient

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class V2SettingsViewModelBackendBaseUrlCollector(private val viewModel: V2SettingsViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null URL becomes empty, so it is stored as blank and leaves no client.
        val url = value ?: ""
        viewModel._uiState.update { it.copy(backendBaseUrl = url) }
        // Re-create backend client with the new URL
        viewModel.backendClient = if (url.isNotBlank()) BackendClient(viewModel.getApplication<Application>(), url) else null
    }
}
