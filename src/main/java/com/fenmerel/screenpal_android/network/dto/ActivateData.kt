/*
 * Activation payload holding the device's mac address and its expiry date, both as strings.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class ActivateData(
    @SerializedName("mac_address") val macAddress: String,
    @SerializedName("expiry_date") val expiryDate: String
)
