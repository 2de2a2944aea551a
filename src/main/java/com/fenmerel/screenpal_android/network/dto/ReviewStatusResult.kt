/*
 * Wraps a list of ReviewStatusItem entries, each with a review id and status.
 */
package com.fenmerel.screenpal_android.network.dto

data class ReviewStatusResult(
    val list: List<ReviewStatusItem>
)
