/*
 * Drives a community screen of shared instruction sets. It pages and searches a feed, loads one
 * item's detail, imports that item locally and sends interactions, publishing everything through
 * one state flow that each method replaces with a copy. Whenever the stored base URL is emitted,
 * the backend repository is rebuilt and a first-page refresh starts. Feed loads share one tracked
 * job, so a refresh cancels the load before it, and keyword searches are first debounced in a
 * separate job. Import and interaction act on the selected detail, so loadDetail must have
 * succeeded first.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 社区指令 ViewModel。
 */
class CommunityViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(CommunityUiState())
    val uiState: StateFlow<CommunityUiState> = _uiState.asStateFlow()

    /**
     * The cast throws ClassCastException if the application is not a ScreenPalApplication.
     */
    private val instructionRepository = (application as ScreenPalApplication).instructionRepository
    /**
     * This is a var because the URL collector swaps in new instances, and later calls use
     * whichever one is current.
     */
    private var communityRepository: com.fenmerel.screenpal_android.data.repository.CommunityRepository

    init {
        // 动态 BaseUrl
        val client = com.fenmerel.screenpal_android.network.BackendClient(application, "https://backend.example/api")
        communityRepository = com.fenmerel.screenpal_android.data.repository.CommunityRepository(client)

        // For each emitted URL, a null or blank value falls back to the default address, and a
        // full refresh runs against the new repository.
        viewModelScope.launch {
            PreferencesRepository(application).backendBaseUrl.collect { url ->
                // 如果 URL 改变，重新初始化仓库并刷新列表
                val finalUrl = if (url.isNullOrBlank()) "https://backend.example/api" else url
                // 在这个 ViewModel 中手动更新仓库
                val newClient = com.fenmerel.screenpal_android.network.BackendClient(application, finalUrl)
                communityRepository = com.fenmerel.screenpal_android.data.repository.CommunityRepository(newClient)
                loadFeed(isRefresh = true)
            }
        }
    }

    /** 搜索防抖 */
    private var searchJob: kotlinx.coroutines.Job? = null

    /** 加载或刷新广场列表 */
    fun loadFeed(keyword: String? = null, isRefresh: Boolean = false) {
        // Only a non-refresh call with a keyword is debounced. Each new call cancels the pending
        // one, so only the last keyword within 500 ms loads, and it loads as a refresh from page
        // 1.
        if (keyword != null && !isRefresh) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                kotlinx.coroutines.delay(500L) // 防抖延迟
                performLoadFeed(keyword, isRefresh = true)
            }
        } else {
            performLoadFeed(keyword, isRefresh)
        }
    }

    /** 正在进行的列表加载；刷新时取消它，旧关键词或排序的结果不再写入列表 */
    private var feedJob: kotlinx.coroutines.Job? = null

    private fun performLoadFeed(keyword: String? = null, isRefresh: Boolean = false) {
        // Cancelling keeps an older keyword or sort from writing results after this refresh has
        // cleared the list.
        if (isRefresh) feedJob?.cancel()
        feedJob = viewModelScope.launch {
            if (isRefresh) {
                _uiState.value = _uiState.value.copy(currentPage = 1, feedList = emptyList(), hasMore = true)
            }
            
            // Appending stops after a short page. A refresh has just reset hasMore to true, so it
            // always passes this check.
            if (!_uiState.value.hasMore && !isRefresh) return@launch

            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val page = _uiState.value.currentPage
                val result = communityRepository.getFeed(
                    page = page,
                    pageSize = 20,
                    keyword = keyword,
                    sort = _uiState.value.currentSort
                )
                
                // Items already listed are dropped by remoteId. With A and B shown and a page of B
                // and C returned, only C is appended.
                val newList = if (isRefresh) mutableListOf() else _uiState.value.feedList.toMutableList()
                // 简单合并并去重处理
                val addedItems = result.list.filter { item -> 
                    newList.none { existing -> existing.remoteId == item.remoteId } 
                }
                newList.addAll(addedItems)
                
                // A page of 20 items keeps paging on, while a page of 13 ends it. currentPage
                // advances from the page that was actually requested.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    feedList = newList,
                    currentPage = page + 1,
                    hasMore = result.list.size >= 20
                )
            } catch (e: Exception) {
                // Rethrowing lets a cancelled load end quietly instead of being shown as an error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message
                )
            }
        }
    }

    /** 切换排序 */
    fun updateSort(sort: String, currentKeyword: String) {
        // Picking the sort already in use does nothing. Otherwise the sort is stored before the
        // reload so the request reads it, and passing true skips the debounce.
        if (_uiState.value.currentSort == sort) return
        _uiState.value = _uiState.value.copy(currentSort = sort)
        loadFeed(currentKeyword, true)
    }

    /** 加载分享详情 */
    fun loadDetail(remoteId: String) {
        viewModelScope.launch {
            // Clearing selectedDetail keeps the previous item from showing while the new one
            // loads.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, selectedDetail = null)
            try {
                val deviceId = DeviceUtils.getDeviceId(getApplication())
                val detail = communityRepository.getDetail(remoteId, deviceId)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    selectedDetail = detail
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /** 一键导入 */
    fun importInstruction() {
        // With no loaded detail, the call returns without touching state.
        val detail = _uiState.value.selectedDetail ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isImporting = true)
            try {
                instructionRepository.importInstructionSet(detail)
                // 同时上报导入次数；上报失败不影响已完成的导入
                runCatching { communityRepository.reportImport(detail.remoteId) }
                
                _uiState.value = _uiState.value.copy(isImporting = false, importSuccess = true)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.message, isImporting = false, importSuccess = false)
            }
        }
    }

    /** 用户互动（如点赞） */
    fun interact(type: String, content: String? = null) {
        // The item is captured before launching, so the request targets the detail shown when the
        // call was made.
        val detail: InstructionDetailResult = _uiState.value.selectedDetail ?: return
        viewModelScope.launch {
            try {
                val deviceId = DeviceUtils.getDeviceId(getApplication())
                communityRepository.interact(detail.remoteId, type, deviceId, content)
                
                // 点赞逻辑本地更新
                if (type == "LIKE") {
                    // The like is applied locally only after the server call succeeds, to the detail
                    // shown now, if it is still this item and not yet liked.
                    val shown = _uiState.value.selectedDetail
                    if (shown?.remoteId == detail.remoteId && !shown.isLiked) {
                        val updatedDetail = shown.copy(
                            likeCount = shown.likeCount + 1,
                            isLiked = true
                        )
                        _uiState.value = _uiState.value.copy(selectedDetail = updatedDetail)
                    }
                }
            } catch (e: Exception) {
                // 忽略互动错误
            }
        }
    }

    /** 重置导入状态（Toast）*/
    fun clearImportStatus() {
        // Null means no outcome is pending, which is distinct from the false set by a failed
        // import.
        _uiState.value = _uiState.value.copy(importSuccess = null)
    }
}
