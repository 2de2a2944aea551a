/*
 * Envelope wrapping a nullable StatusData payload with a code and message, defaulting to 200 and
 * null when built in Kotlin.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    @SerializedName("code") val code: Int = 200,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: StatusData?
)
