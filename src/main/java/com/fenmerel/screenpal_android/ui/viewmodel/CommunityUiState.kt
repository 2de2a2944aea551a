/*
 * Holds the community instruction feed screen state: loaded items, paging position, sort order,
 * selected item and import progress.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult

/**
 * Paging defaults start at page 1 with hasMore true, unlike CommunitySkillUiState, where hasMore
 * defaults to false.
 */
data class CommunityUiState(
    val feedList: List<InstructionDetailResult> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedDetail: InstructionDetailResult? = null,
    val isImporting: Boolean = false,
    val importSuccess: Boolean? = null,
    val currentPage: Int = 1,
    val hasMore: Boolean = true,
    val currentSort: String = "newest",
)
