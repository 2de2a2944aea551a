/*
 * Drives a paged community skill list: at init it builds a backend client and repository in a
 * coroutine, then runs a first refresh. refresh and updateSort reload from page 1 and replace the
 * items, and loadMore fetches the next page and appends it. Every load writes its items,
 * isLoading, hasMore and error into one StateFlow, which uiState exposes read-only. Until the init
 * coroutine has assigned the repository, a load only sets an error message and returns.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.network.BackendClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class V2SkillMarketViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as ScreenPalApplication
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * Stays null until the init coroutine assigns it; loadPage reads it again on every call.
     */
    private var repository: UserSkillRepository? = null

    private val _uiState = MutableStateFlow(V2SkillMarketUiState())
    val uiState: StateFlow<V2SkillMarketUiState> = _uiState.asStateFlow()

    private val pageSize = 20
    /**
     * Last page that loaded successfully; only a success changes it, so after a failed loadMore
     * the next one asks for the same page again.
     */
    private var currentPage = 1
    /** The query of the last refresh; the pages loaded after it keep it. */
    private var pageQuery: String? = null
    /** The page load in flight; a refresh cancels it so its late result can't touch the new list. */
    private var pageJob: Job? = null

    init {
        viewModelScope.launch {
            // Falls back to the default backend when no base URL is stored
            val baseUrl = runCatching { preferencesRepository.getBackendBaseUrlSync() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "https://backend.example/api"
            val backendClient = BackendClient(application, baseUrl)
            repository = UserSkillRepository(app.database.userSkillDao(), application, backendClient)
            // Called only after the repository is assigned, so the first load does not take the
            // uninitialised branch.
            refresh()
        }
    }

    /**
     * Does not reload; the query applies on the next refresh or sort change, not to more pages.
     */
    fun updateQuery(value: String) {
        _uiState.update { it.copy(query = value) }
    }

    fun updateSort(value: String) {
        _uiState.update { it.copy(sort = value) }
        refresh()
    }

    fun refresh() {
        loadPage(page = 1, reset = true)
    }

    fun loadMore() {
        val state = _uiState.value
        // hasMore starts false, so loadMore does nothing until a page has loaded and reported
        // more; it also does nothing while any load is running.
        if (state.isLoading || !state.hasMore) return
        loadPage(page = currentPage + 1, reset = false)
    }

    private fun loadPage(page: Int, reset: Boolean) {
        val repo = repository
        if (repo == null) {
            _uiState.update { it.copy(error = "后端未初始化") }
            return
        }

        if (reset) pageJob?.cancel()
        pageJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            try {
                // A refresh trims the query and turns a blank one into null before storing it, so
                // "  cats " sends "cats" and "   " sends no keyword; later pages reuse the stored
                // value.
                val q = if (reset) _uiState.value.query.trim().ifBlank { null }.also { pageQuery = it } else pageQuery
                val sort = _uiState.value.sort
                val result = repo.getCommunitySkillFeed(
                    page = page,
                    pageSize = pageSize,
                    keyword = q,
                    sort = sort
                )
                // The repository turns a cancelled request into a failed result.
                if (!isActive) return@launch

                if (result.isSuccess) {
                    val payload = result.getOrThrow()
                    // With pageSize 20, a refresh sets this to 1 and the next loadMore requests
                    // page 2.
                    currentPage = page
                    _uiState.update {
                        // A refresh replaces the list; a later page is appended, so 20 items plus
                        // a 20-item page 2 gives 40.
                        val nextItems = if (reset) payload.list else it.items + payload.list
                        it.copy(
                            items = nextItems,
                            isLoading = false,
                            hasMore = payload.hasMore
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = result.exceptionOrNull()?.message ?: "加载失败"
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the request end the load like a failed result: loading
                // stops and the message, or a fixed fallback, becomes the error.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "加载失败"
                    )
                }
            }
        }
    }
}
