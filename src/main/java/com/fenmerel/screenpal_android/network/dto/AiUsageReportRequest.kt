/*
 * Reports AI token usage for one device, which is keyed by its mac.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class AiUsageReportRequest(
    @SerializedName("mac") val mac: String,
    @SerializedName("token") val token: Int
)
