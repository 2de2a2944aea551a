package com.fenmerel.screenpal_android.network.dto

/**
 * Skill upload request payload.
 * Structured data is carried as JSON strings in userPathTree and instructionSets.
 */
data class UploadSkillRequest(
    val deviceId: String,
    val name: String,
    val description: String,
    val version: Int,
    val type: String,
    val targetApps: Map<String, String>?,
    val instruction: String,
    val allowedTools: List<String>?,
    val tags: List<String>?,
    val userPathTree: String?,
    val instructionSets: String?,
    val isPublic: Boolean = true,
    val localId: String?,
    val skillId: String? = null
)
