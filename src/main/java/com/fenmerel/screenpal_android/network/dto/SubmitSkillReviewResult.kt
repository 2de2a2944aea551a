/*
 * Result of submitting a skill review: its identifier and status string.
 */
package com.fenmerel.screenpal_android.network.dto

data class SubmitSkillReviewResult(
    val reviewId: String,
    val status: String,
)
