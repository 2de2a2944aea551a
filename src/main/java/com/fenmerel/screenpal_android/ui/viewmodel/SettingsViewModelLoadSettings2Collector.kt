/*
 * Turns an emitted base URL into UI state and a fresh backend client, then triggers an activation
 * check.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import com.fenmerel.screenpal_android.network.BackendClient
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsViewModelLoadSettings2Collector(
    private val viewModel: SettingsViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
                    // Null, empty or blank input falls back to a fixed default URL; for example, "
                    // " keeps baseUrl as "  " while backendUrl takes the default.
                    val backend = value?.takeIf { it.isNotBlank() } ?: "https://backend.example/api"
                    viewModel._uiState.value = viewModel._uiState.value.copy(
                        baseUrl = value ?: "",
                        backendUrl = backend
                    )
                    viewModel.backendClient = BackendClient(viewModel.getApplication<Application>(), backend)
                    // 初始化后台客户端后立即校验授权状态
                    viewModel.checkActivationStatus()
    }
}
