/*
 * Request body that Gson serializes as a single "mac" field.
 */
package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

data class StatusRequest(
    @SerializedName("mac") val mac: String
)
