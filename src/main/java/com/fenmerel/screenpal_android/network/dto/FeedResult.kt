/*
 * One page of feed entries, with the total count and whether more entries remain.
 */
package com.fenmerel.screenpal_android.network.dto

data class FeedResult(
    val total: Int,
    val hasMore: Boolean,
    val list: List<InstructionDetailResult>,
)
