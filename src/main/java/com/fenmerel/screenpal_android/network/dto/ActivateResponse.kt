/*
 * Activation reply; Gson bypasses Kotlin defaults, so a missing code field becomes 0 instead of
 * 200.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class ActivateResponse(
    @SerializedName("code") val code: Int = 200,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: ActivateData?
)
