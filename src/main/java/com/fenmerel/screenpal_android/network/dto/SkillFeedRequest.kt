package com.fenmerel.screenpal_android.network.dto

/**
 * Request for a page of the skill feed.
 *
 * Defaults to the first page of 20 entries sorted by "hot".
 */
data class SkillFeedRequest(
    val deviceId: String,
    val page: Int = 1,
    val pageSize: Int = 20,
    val keyword: String? = null,
    val sort: String? = "hot",
    val targetApp: String? = null,
    val authorDeviceId: String? = null,
    val tags: String? = null,
)
