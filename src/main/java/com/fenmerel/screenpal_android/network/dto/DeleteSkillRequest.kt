/*
 * Request body that pairs a device ID with the skill ID to delete.
 */
package com.fenmerel.screenpal_android.network.dto

data class DeleteSkillRequest(
    val deviceId: String,
    val skillId: String,
)
