/*
 * Status payload whose snake_case JSON keys Gson maps onto these properties; expiry and remaining
 * days are nullable.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class StatusData(
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("expiry_date") val expiryDate: String?,
    @SerializedName("remaining_days") val remainingDays: Int?
)
