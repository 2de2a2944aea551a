package com.fenmerel.screenpal_android.network.dto

/** One role entry from RoleCheckResult.roles. */
data class RoleDto(
    val code: String,
    val name: String? = null,
    val note: String? = null,
)
