package com.fenmerel.screenpal_android.network.dto

/**
 * 审核状态条目
 */
data class ReviewStatusItem(
    val reviewId: String,
    val status: String,
    val localId: String? = null,
    val remoteId: String? = null,
    val version: Int? = null,
    val message: String? = null,
    val updatedAt: Long? = null
)
