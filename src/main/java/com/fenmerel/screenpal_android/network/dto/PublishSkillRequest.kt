/*
 * Deprecated request carrying a skill's local id, descriptive metadata, target apps, instruction,
 * allowed tools, tags and integer version.
 */
package com.fenmerel.screenpal_android.network.dto

@Deprecated("Use UploadSkillRequest instead")
data class PublishSkillRequest(
    val localId: String,
    val name: String,
    val description: String,
    val authorName: String,
    val targetApps: List<String>,
    val instruction: String,
    val allowedTools: List<String>,
    val tags: List<String>,
    val version: Int
)
