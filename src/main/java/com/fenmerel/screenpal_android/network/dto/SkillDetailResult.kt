package com.fenmerel.screenpal_android.network.dto

/** Full skill detail: instruction markdown plus metadata. */
data class SkillDetailResult(
    val remoteId: String,
    val name: String,
    val description: String,
    val authorName: String?,
    val version: Int,
    val targetApps: Map<String, String>?,
    val instruction: String,
    val allowedTools: List<String>?,
    val tags: List<String>?,
    val userPathTree: String?,
    val instructionSets: String?,
    val likeCount: Int,
    val importCount: Int,
    val isLiked: Boolean,
    val isAuthor: Boolean,
)
