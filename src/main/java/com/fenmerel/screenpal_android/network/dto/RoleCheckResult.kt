package com.fenmerel.screenpal_android.network.dto

/** Result of a role check: the roles granted to the caller. */
data class RoleCheckResult(
    val roles: List<RoleDto> = emptyList(),
)
