/*
 * Holds one skill's listing data: counts, liked and author flags, optional author name.
 */
package com.fenmerel.screenpal_android.network.dto

data class SkillSummary(
    val remoteId: String,
    val name: String,
    val description: String,
    val authorName: String?,
    val likeCount: Int,
    val importCount: Int,
    val isLiked: Boolean,
    val isAuthor: Boolean,
)
