/*
 * Reports a review's resulting status; remoteId and version may be null.
 */
package com.fenmerel.screenpal_android.network.dto

data class SkillReviewUpdateResult(
    val reviewId: String,
    val status: String,
    val remoteId: String? = null,
    val version: Int? = null
)
