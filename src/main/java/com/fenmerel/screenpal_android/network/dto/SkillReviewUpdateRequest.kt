/*
 * Asks to set a review's status, with an optional message, for one device.
 */
package com.fenmerel.screenpal_android.network.dto

data class SkillReviewUpdateRequest(
    val deviceId: String,
    val reviewId: String,
    val status: String,
    val message: String? = null
)
