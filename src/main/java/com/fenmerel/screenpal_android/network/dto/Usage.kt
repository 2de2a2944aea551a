/*
 * Holds token counts that Gson fills from snake_case JSON fields.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

/**
 * totalTokens is taken as sent, not summed from the other two.
 */
data class Usage(
    @SerializedName("prompt_tokens")
    val promptTokens: Int,
    @SerializedName("completion_tokens")
    val completionTokens: Int,
    @SerializedName("total_tokens")
    val totalTokens: Int
)
