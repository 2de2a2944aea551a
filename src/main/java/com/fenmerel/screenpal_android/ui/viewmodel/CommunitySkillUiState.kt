package com.fenmerel.screenpal_android.ui.viewmodel

import com.fenmerel.screenpal_android.network.dto.SkillDetailResult

/**
 * 커뮤니티 스킬 피드 화면 UI 상태.
 */
data class CommunitySkillUiState(
    val feedList: List<SkillDetailResult> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val currentSort: String = "newest",
)
