/*
 * Holds the community skill feed as a StateFlow that the UI observes, and fills it from
 * UserSkillRepository one page of 20 at a time. Refreshes replace the list, and other loads append
 * the next page, so currentPage, currentSort, isFirstLoad and feedJob are shared across calls.
 * Like and import results change only the matching item in the list already held. The detail and
 * update checks are suspend helpers that turn any failure into null or false.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.core.skill.SkillRegistry
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 社区 Skill ViewModel
 */
class CommunitySkillViewModel(
    private val repository: UserSkillRepository,
    private val skillRegistry: SkillRegistry
) : ViewModel() {

    /**
     * Only this class writes the state; every change copies the previous value, so fields a step
     * doesn't touch are kept.
     */
    private val _uiState = MutableStateFlow(CommunitySkillUiState())
    val uiState: StateFlow<CommunitySkillUiState> = _uiState.asStateFlow()

    /**
     * Sent as the sort of every feed request and copied into the UI state after a successful load.
     */
    private var currentSort: String = "hot"

    /**
     * Last page loaded successfully; a load-more asks for currentPage + 1.
     */
    private var currentPage = 1
    private var isFirstLoad = true  // 标记是否是第一次加载

    /**
     * Starts the first load on creation with no keyword and no refresh, so page 1 is fetched under
     * the current sort.
     */
    init {
        loadFeed()
    }

    /** 正在进行的加载；刷新时取消它，旧排序或关键词的结果不再写入列表 */
    private var feedJob: kotlinx.coroutines.Job? = null

    /**
     * 加载 Feed 列表
     * @param keyword 搜索关键词
     * @param isRefresh 是否是刷新操作（重置到第一页）
     */
    fun loadFeed(keyword: String? = null, isRefresh: Boolean = false) {
        // Only refreshes cancel the previous load; a load-more call leaves any running load alone.
        if (isRefresh) feedJob?.cancel()
        feedJob = viewModelScope.launch {
            if (isRefresh) {
                currentPage = 1
                isFirstLoad = false

                _uiState.value = _uiState.value.copy(
                    // 立即清空旧列表
                    feedList = emptyList(),
                    isLoading = true,
                    error = null
                )
            } else {
                // A load-more keeps the current list on screen while the next page is fetched.
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            }

            try {
                // 首次加载强制使用第一页，其他情况按正常逻辑处理
                val page = if (isRefresh || isFirstLoad) {
                    if (isFirstLoad) isFirstLoad = false
                    1
                } else {
                    currentPage + 1
                }

                val result = repository.getCommunitySkillFeed(
                    page = page,
                    pageSize = 20,
                    keyword = keyword,
                    sort = currentSort
                )
                // 仓库把被取消的请求变成失败结果
                if (!isActive) return@launch

                // Feed items carry only summary fields. The rest are filled with fixed values
                // (version 1, empty instruction and target apps, nulls), so the full skill comes
                // from getSkillDetail.
                result.onSuccess { feedData ->
                    val newList = feedData.list.map { feedItem ->
                        SkillDetailResult(
                            remoteId = feedItem.remoteId,
                            name = feedItem.name,
                            description = feedItem.description,
                            authorName = feedItem.authorName,
                            version = 1,
                            targetApps = emptyMap(),
                            instruction = "",
                            allowedTools = null,
                            tags = null,
                            userPathTree = null,
                            instructionSets = null,
                            likeCount = feedItem.likeCount,
                            importCount = feedItem.importCount,
                            isLiked = feedItem.isLiked,
                            isAuthor = feedItem.isAuthor
                        )
                    }
                    // A refresh replaces the list and a load-more appends to it, so pages are
                    // joined in the order they arrive.
                    val finalList = if (isRefresh) newList else _uiState.value.feedList + newList
                    _uiState.value = _uiState.value.copy(
                        feedList = finalList,
                        isLoading = false,
                        hasMore = feedData.hasMore,
                        currentSort = currentSort
                    )
                    // A refresh has already reset currentPage to 1 before the request, so only a
                    // load-more moves the page counter forward.
                    if (!isRefresh) currentPage = page

                }.onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message ?: "加载失败"
                    )
                }
            } catch (e: Exception) {
                // Exceptions thrown by the repository end up in the same error state as a failure
                // result.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "加载失败"
                )
            }
        }
    }

    /**
     * 切换排序方式
     */
    fun updateSort(sort: String, keyword: String? = null) {
        // The sort is stored before the reload so the request uses it. The keyword is not stored,
        // so the caller has to pass it again.
        currentSort = sort
        loadFeed(keyword, true)
    }

    /**
     * 获取 Skill 详情
     */
    suspend fun getSkillDetail(remoteId: String): SkillDetailResult? {
        // Both a failure result and an exception give null, so callers can't tell them apart.
        return try {
            val result = repository.getCommunitySkillDetail(remoteId)
            result.getOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 判断是否需要显示更新提示
     * @param remoteId 远程Skill ID
     * @param cloudVersion 云端版本号
     * @return true-需要显示更新，false-不需要
     */
    suspend fun shouldShowUpdate(remoteId: String, cloudVersion: Int): Boolean {
        return try {
            val local = repository.getSkillByRemoteId(remoteId)
            // The update is shown only when a local copy exists and the cloud version is strictly
            // higher. Example: local 2 and cloud 3 give true, cloud 2 gives false, and no local
            // copy gives false.
            local != null && cloudVersion > local.version
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 点赞/取消点赞
     */
    fun likeSkill(remoteId: String, isLiked: Boolean, onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // isLiked is the current state, so the request asks for the opposite.
                val action = if (isLiked) "unlike" else "like"
                val result = repository.likeSkill(remoteId, action)
                result.onSuccess { likeData ->
                    // 更新本地列表
                    val updatedList = _uiState.value.feedList.map { item ->
                        if (item.remoteId == remoteId) {
                            // The count and liked flag from the server replace the local values
                            // rather than being changed locally.
                            item.copy(
                                likeCount = likeData.likeCount,
                                isLiked = likeData.isLiked
                            )
                        } else {
                            item
                        }
                    }
                    _uiState.value = _uiState.value.copy(feedList = updatedList)
                    onSuccess(likeData.likeCount)

                }.onFailure { error ->
                    onError(error.message ?: "操作失败")
                }
            } catch (e: Exception) {
                onError(e.message ?: "操作失败")
            }
        }
    }

    /**
     * 导入社区 Skill（自动判断是新增还是覆盖更新）
     * @param remoteId 远程Skill ID
     * @param onSuccess 成功回调 (isUpdate: Boolean) - true表示覆盖更新，false表示新增
     * @param onError 错误回调
     */
    fun importSkill(remoteId: String, onSuccess: (Boolean) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // 检查本地是否存在相同 remoteId 的 Skill
                val existingSkill = repository.getSkillByRemoteId(remoteId)
                // Checked before the import, because after it a local copy would always exist.
                val isUpdate = existingSkill != null

                // 调用导入API
                val result = repository.importSkillFromCommunity(remoteId)


                result.onSuccess {

                    // 更新本地列表中的导入计数
                    val updatedList = _uiState.value.feedList.map { item ->
                        if (item.remoteId == remoteId && !isUpdate) {
                            item.copy(importCount = item.importCount + 1)
                        } else {
                            item
                        }
                    }
                    _uiState.value = _uiState.value.copy(feedList = updatedList)

                    // 刷新快捷操作面板
                    skillRegistry.refreshUserSkills()

                    onSuccess(isUpdate)
                }

                // A failure result reaches only onError, so onSuccess and the list update are
                // skipped.
                result.onFailure { error ->
                    onError(error.message ?: "导入失败")
                }
            } catch (e: Exception) {
                onError(e.message ?: "导入失败")
            }
        }
    }
}
