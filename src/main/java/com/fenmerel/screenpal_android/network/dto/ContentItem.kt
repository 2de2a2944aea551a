package com.fenmerel.screenpal_android.network.dto

/**
 * One item of a ChatMessage; only items of type "text" carry text.
 */
data class ContentItem(
    val type: String,
    val text: String? = null
)
