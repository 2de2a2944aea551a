package com.fenmerel.screenpal_android.network.dto

/** Result of a skill upload. */
data class UploadSkillResult(
    val remoteId: String,
    val version: Int
)
