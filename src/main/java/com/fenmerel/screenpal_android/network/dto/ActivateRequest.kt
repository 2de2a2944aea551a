/*
 * Activation request body that sends the device mac together with the activation code.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class ActivateRequest(
    @SerializedName("mac") val mac: String,
    @SerializedName("code") val code: String
)
