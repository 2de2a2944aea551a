/*
 * Immutable snapshot of the skill market screen: search text, sort key defaulting to "popular",
 * loaded skills, and loading, paging and error fields.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import com.fenmerel.screenpal_android.network.dto.SkillSummary

data class V2SkillMarketUiState(
    val query: String = "",
    val sort: String = "popular",
    val items: List<SkillSummary> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null
)
