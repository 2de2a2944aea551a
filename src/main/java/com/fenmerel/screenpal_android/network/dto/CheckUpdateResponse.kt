package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Reply of check_update; data says whether a newer version than the one asked about exists.
 */
data class CheckUpdateResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: UpdateData?
)
