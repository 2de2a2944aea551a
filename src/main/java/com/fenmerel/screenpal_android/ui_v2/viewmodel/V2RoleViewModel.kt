/*
 * Asks the backend whether the current user holds the reviewer role and publishes loading, result
 * and error state, building its repository asynchronously at startup.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.SkillReviewRepository
import com.fenmerel.screenpal_android.network.BackendClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class V2RoleViewModel(application: Application) : AndroidViewModel(application) {
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * Stays null until init has built it; refresh calls made earlier return without changing
     * state.
     */
    private var repository: SkillReviewRepository? = null

    private val _uiState = MutableStateFlow(V2RoleUiState(isLoading = true))
    val uiState: StateFlow<V2RoleUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed or absent preference read becomes an empty string, which sends the blank
            // check to the default base URL.
            val raw = runCatching { preferencesRepository.getBackendBaseUrlSync() }.getOrNull().orEmpty()
            val baseUrl = raw.ifBlank { "https://backend.example/api" }
            val backendClient = BackendClient(application, baseUrl)
            repository = SkillReviewRepository(application, backendClient)
            refresh()
        }
    }

    fun refresh() {
        val repo = repository ?: return
        viewModelScope.launch {
            // Clearing the old error first means a later success leaves no stale message.
            _uiState.update { it.copy(isLoading = true, error = null) }
            repo.checkRoles(listOf("reviewer"))
                .onSuccess { result ->
                    val isReviewer = result?.roles?.any { it.code == "reviewer" } == true
                    _uiState.update { it.copy(isLoading = false, isReviewer = isReviewer) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, isReviewer = false, error = e.message) }
                }
        }
    }
}
