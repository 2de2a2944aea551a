package com.fenmerel.screenpal_android.network.dto

/** Request for the detail of a single skill. */
data class SkillDetailRequest(
    val deviceId: String,
    val skillId: String,
)
