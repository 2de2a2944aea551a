/*
 * ViewModel for the detail screen of one community skill. Its init coroutine builds a backend
 * client and a UserSkillRepository. After that it loads the remote detail, compares it with any
 * locally installed copy, toggles likes and imports or updates the skill. All results go into one
 * immutable V2SkillMarketDetailUiState, which each step replaces through copy. A load requested
 * before the repository exists is parked in pendingRemoteId and replayed when init finishes; the
 * like and import actions just return in that window.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.skill.SkillRegistry
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.network.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class V2SkillMarketDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws at construction unless the running Application is a ScreenPalApplication.
     */
    private val app = application as ScreenPalApplication
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * Stays null until the init coroutine finishes, so every public action checks it before use.
     */
    private var repository: UserSkillRepository? = null

    private val skillRegistry: SkillRegistry = app.skillRegistry

    private val _uiState = MutableStateFlow(V2SkillMarketDetailUiState())
    val uiState: StateFlow<V2SkillMarketDetailUiState> = _uiState.asStateFlow()

    // Remote id requested before the repository was created; loaded once it is ready.
    private var pendingRemoteId: String? = null

    init {
        viewModelScope.launch {
            // A failed settings read and a blank stored value both fall back to the fixed default
            // URL below.
            val baseUrl = runCatching { preferencesRepository.getBackendBaseUrlSync() }.getOrNull()
                .takeUnless { it.isNullOrBlank() }
                ?: "https://backend.example/api"
            val client = BackendClient(application, baseUrl)
            repository = UserSkillRepository(app.database.userSkillDao(), application, client)
            // Replays only the most recent id passed to load, because each early call overwrites
            // pendingRemoteId.
            pendingRemoteId?.takeUnless { it.isBlank() }?.let { pending ->
                pendingRemoteId = null
                load(pending)
            }
        }
    }

    fun load(remoteId: String) {
        // With no repository yet, the UI still shows a loading state for this id until init
        // replays the request.
        val repo = repository ?: run {
            pendingRemoteId = remoteId
            _uiState.update { it.copy(remoteId = remoteId, isLoading = true, error = null, message = null) }
            return
        }
        // The fetch is skipped when this id's detail is already shown. Calling again with the same
        // id does not refetch, except from an import that just finished, which needs the new
        // local version.
        if (_uiState.value.remoteId == remoteId && _uiState.value.detail != null && !_uiState.value.isImporting) return
        viewModelScope.launch {
            _uiState.update { it.copy(remoteId = remoteId, isLoading = true, error = null, message = null) }
            try {
                val detailResult = repo.getCommunitySkillDetail(remoteId)
                // A failed Result ends the coroutine with the error message, or fixed fallback
                // text when the exception has none.
                val detail = detailResult.getOrElse { error ->
                    _uiState.update { it.copy(isLoading = false, error = error.message ?: "加载失败") }
                    return@launch
                }
                // A failed local lookup counts as not installed, so localVersion becomes null and
                // canUpdate false.
                val local = runCatching { repo.getSkillByRemoteId(remoteId) }.getOrNull()
                val localVersion = local?.version
                // canUpdate is true only for an installed skill whose remote version is higher.
                // For example, local 2 and remote 3 gives true, while no local copy gives false.
                _uiState.update {
                    it.copy(
                        detail = detail,
                        localVersion = localVersion,
                        canUpdate = localVersion != null && detail.version > localVersion,
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    fun toggleLike() {
        val repo = repository ?: return
        // Liking needs a loaded detail; before that the call does nothing.
        val current = _uiState.value.detail ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLiking = true, error = null, message = null) }
            try {
                // The action comes from the detail captured when toggleLike was called. The new
                // liked flag and count are taken from the server response rather than flipped
                // locally.
                val action = if (current.isLiked) "unlike" else "like"
                val result = repo.likeSkill(current.remoteId, action)
                if (result.isSuccess) {
                    val response = result.getOrNull()!!
                    val updated = current.copy(
                        isLiked = response.isLiked,
                        likeCount = response.likeCount
                    )
                    _uiState.update { it.copy(detail = updated, isLiking = false) }
                } else {
                    _uiState.update { it.copy(isLiking = false, error = result.exceptionOrNull()?.message ?: "操作失败") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLiking = false, error = e.message ?: "操作失败") }
            }
        }
    }

    fun importOrUpdate() {
        val repo = repository ?: return
        val remoteId = _uiState.value.remoteId
        if (remoteId.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isImporting = true, error = null, message = null) }
            try {
                // Checked before importing so the message can say update rather than import. A
                // failed lookup is treated as a fresh import.
                val existing = runCatching { repo.getSkillByRemoteId(remoteId) }.getOrNull()
                val isUpdate = existing != null
                val result = repo.importSkillFromCommunity(remoteId)
                if (result.isSuccess) {
                    // Refreshed so the registry picks up the newly imported or updated skill.
                    skillRegistry.refreshUserSkills()
                    // Reloaded before the message is set, since a load clears the message.
                    load(remoteId)
                    // isImporting stays true until this update, so the load call just above passes
                    // its same-id guard and refetches.
                    _uiState.update {
                        it.copy(
                            isImporting = false,
                            message = if (isUpdate) "更新成功" else "导入成功"
                        )
                    }
                } else {
                    // On failure the previous detail stays shown and only the error is set.
                    _uiState.update { it.copy(isImporting = false, error = result.exceptionOrNull()?.message ?: "导入失败") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isImporting = false, error = e.message ?: "导入失败") }
            }
        }
    }

    /**
     * Called by the UI once a success message has been shown; it leaves error untouched.
     */
    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * Clears only the error, so a pending success message is kept.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

}
