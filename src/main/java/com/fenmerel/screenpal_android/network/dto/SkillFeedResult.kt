package com.fenmerel.screenpal_android.network.dto

/** Paginated wrapper for the skill feed. */
data class SkillFeedResult(
    val total: Int,
    val hasMore: Boolean,
    val list: List<SkillSummary>,
)
