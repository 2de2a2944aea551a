/*
 * Carries one device id and the review ids whose statuses are requested.
 */
package com.fenmerel.screenpal_android.network.dto

data class ReviewStatusRequest(
    val deviceId: String,
    val reviewIds: List<String>
)
