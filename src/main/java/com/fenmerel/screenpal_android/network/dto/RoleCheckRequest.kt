/*
 * Carries one device id and the role codes to check for it.
 */
package com.fenmerel.screenpal_android.network.dto

data class RoleCheckRequest(
    val deviceId: String,
    val roleCodes: List<String>
)
