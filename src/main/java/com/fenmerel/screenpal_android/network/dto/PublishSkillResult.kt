/*
 * Deprecated result with the same remoteId and publishUrl fields as PublishResult.
 */
package com.fenmerel.screenpal_android.network.dto

@Deprecated("Use UploadSkillResult instead")
data class PublishSkillResult(
    val remoteId: String,
    val publishUrl: String
)
