/*
 * Chat message that pairs a role string with a list of content items.
 */
package com.fenmerel.screenpal_android.network.dto

data class ChatMessage(
    val role: String,
    val content: List<ContentItem>
)
