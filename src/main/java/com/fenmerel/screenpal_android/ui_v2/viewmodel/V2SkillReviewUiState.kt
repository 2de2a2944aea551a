/*
 * Immutable snapshot for a skill review screen: search text, a status filter defaulting to
 * PENDING, review items, progress flags, and error and message texts.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import com.fenmerel.screenpal_android.network.dto.SkillReviewItem

data class V2SkillReviewUiState(
    val query: String = "",
    val status: String = "PENDING",
    val items: List<SkillReviewItem> = emptyList(),
    val isLoading: Boolean = false,
    val isUpdating: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
