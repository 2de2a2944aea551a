/*
 * A single message holding a role string and its text content.
 */
package com.fenmerel.screenpal_android.network.dto

data class ResponseMessage(
    val role: String,
    val content: String
)
