/*
 * Carries one skill review record, the element type of SkillReviewListResult.list.
 */
package com.fenmerel.screenpal_android.network.dto

/**
 * Only reviewId, status, name and description must be given; every other field may be left null.
 */
data class SkillReviewItem(
    val reviewId: String,
    val status: String,
    val deviceId: String? = null,
    val localId: String? = null,
    val skillId: String? = null,
    val remoteId: String? = null,
    val version: Int? = null,
    val message: String? = null,
    val name: String,
    val description: String,
    val type: String? = null,
    val isPublic: Boolean? = null,
    val payload: Map<String, Any>? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
