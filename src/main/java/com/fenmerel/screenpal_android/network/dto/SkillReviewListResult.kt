/*
 * Holds one page of reviews; every field defaults to empty, zero or false.
 */
package com.fenmerel.screenpal_android.network.dto

data class SkillReviewListResult(
    val list: List<SkillReviewItem> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false
)
