/*
 * Requests one page of reviews, page 1 of 20 by default; only deviceId is required.
 */
package com.fenmerel.screenpal_android.network.dto

data class SkillReviewListRequest(
    val deviceId: String,
    val page: Int = 1,
    val pageSize: Int = 20,
    val status: String? = null,
    val skillId: String? = null,
    val localId: String? = null,
    val keyword: String? = null
)
