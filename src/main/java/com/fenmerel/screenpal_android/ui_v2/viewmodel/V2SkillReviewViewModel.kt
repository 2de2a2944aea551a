/*
 * Drives a paginated list of skill reviews and their approve and reject actions, exposing all of
 * it through one StateFlow of V2SkillReviewUiState. Construction builds the repository in a
 * coroutine and then calls refresh. Until that finishes, repository is null, so loads and updates
 * only set an error. refresh and loadMore both go through loadPage, which reads the current query
 * and status from state, fetches one page, and either replaces or appends the items. Approve and
 * reject go through updateReview, which patches the matching cached item in place instead of
 * reloading the list.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.SkillReviewRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.SkillReviewItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class V2SkillReviewViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as ScreenPalApplication
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * Stays null until the init coroutine assigns it, and both loadPage and updateReview check it
     * before calling the backend.
     */
    private var repository: SkillReviewRepository? = null
    private val pageSize = 20
    /**
     * Holds the last page that loaded successfully, so a failed loadMore asks for the same page
     * number again next time.
     */
    private var currentPage = 1

    private val _uiState = MutableStateFlow(V2SkillReviewUiState())
    val uiState: StateFlow<V2SkillReviewUiState> = _uiState.asStateFlow()

    init {
        // Resolve the backend URL from preferences, falling back to the default host when unset or unreadable.
        viewModelScope.launch {
            val baseUrl = runCatching { preferencesRepository.getBackendBaseUrlSync() }.getOrNull()
            val resolvedBaseUrl = baseUrl?.takeIf { it.isNotBlank() } ?: "https://backend.example/api"
            val backendClient = BackendClient(application, resolvedBaseUrl)
            repository = SkillReviewRepository(application, backendClient)
            // Runs only after repository is assigned, so the first load does not hit the null
            // guard.
            refresh()
        }
    }

    fun updateQuery(value: String) {
        // Only stores the text and does not reload, so a new keyword applies on the next refresh,
        // updateStatus or loadMore.
        _uiState.update { it.copy(query = value) }
    }

    fun updateStatus(value: String) {
        _uiState.update { it.copy(status = value) }
        refresh()
    }

    fun refresh() {
        loadPage(1, reset = true)
    }

    fun loadMore() {
        val current = _uiState.value
        // Skips the call while a load is in flight or the last page reported no more items. For
        // example, once page 3 has loaded, currentPage is 3 and this requests page 4.
        if (current.isLoading || !current.hasMore) return
        loadPage(currentPage + 1, reset = false)
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun getCachedItem(reviewId: String): SkillReviewItem? {
        // Searches only the items already loaded, so a review on a page that has not been fetched
        // returns null.
        return _uiState.value.items.firstOrNull { it.reviewId == reviewId }
    }

    fun approve(reviewId: String) {
        updateReview(reviewId, "APPROVED", null)
    }

    fun reject(reviewId: String, message: String) {
        updateReview(reviewId, "REJECTED", message)
    }

    private fun updateReview(reviewId: String, status: String, message: String?) {
        val repo = repository
        if (repo == null) {
            _uiState.update { it.copy(error = "后端未初始化") }
            return
        }
        viewModelScope.launch {
            // Clears the previous message and error so the UI shows only the outcome of this
            // update.
            _uiState.update { it.copy(isUpdating = true, error = null, message = null) }
            val result = repo.updateReviewStatus(reviewId, status, message)
            result.fold(
                onSuccess = { updated ->
                    _uiState.update { state ->
                        val updatedList = state.items.map { current ->
                            if (current.reviewId == reviewId) {
                                // remoteId and version keep their cached values when the response
                                // omits them. The reject message is stored locally only when the
                                // server reports REJECTED.
                                current.copy(
                                    status = updated.status,
                                    remoteId = updated.remoteId ?: current.remoteId,
                                    version = updated.version ?: current.version,
                                    message = if (updated.status == "REJECTED") message else current.message
                                )
                            } else {
                                current
                            }
                        }
                        state.copy(
                            items = updatedList,
                            isUpdating = false,
                            message = if (updated.status == "APPROVED") "审核已通过" else "审核已驳回"
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update { it.copy(isUpdating = false, error = error.message ?: "操作失败") }
                }
            )
        }
    }

    private fun loadPage(targetPage: Int, reset: Boolean) {
        val repo = repository
        if (repo == null) {
            _uiState.update { it.copy(error = "后端未初始化") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            // Whitespace-only filters are trimmed to empty and sent as null. For example, a query
            // of "  " becomes no keyword.
            val query = _uiState.value.query.trim().ifBlank { null }
            val status = _uiState.value.status.trim().ifBlank { null }
            val result = repo.getReviewList(
                page = targetPage,
                pageSize = pageSize,
                status = status,
                keyword = query
            )
            result.fold(
                onSuccess = { page ->
                    currentPage = targetPage
                    _uiState.update { state ->
                        val mergedItems = if (reset) page.list else (state.items + page.list)
                        state.copy(
                            items = mergedItems,
                            isLoading = false,
                            hasMore = page.hasMore
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update { it.copy(isLoading = false, error = error.message ?: "加载失败") }
                }
            )
        }
    }
}
