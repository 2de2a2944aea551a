/*
 * Result of a skill deletion, which carries only the remote ID.
 */
package com.fenmerel.screenpal_android.network.dto

data class DeleteSkillResult(
    val remoteId: String,
)
