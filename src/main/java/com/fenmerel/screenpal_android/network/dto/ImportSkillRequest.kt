/*
 * Request body that pairs a device ID with the skill ID to import.
 */
package com.fenmerel.screenpal_android.network.dto

data class ImportSkillRequest(
    val deviceId: String,
    val skillId: String,
)
