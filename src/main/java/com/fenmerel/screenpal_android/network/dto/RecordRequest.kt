/*
 * Pairs a mac string with a data payload of any type.
 */
package com.fenmerel.screenpal_android.network.dto

data class RecordRequest(
    val mac: String,
    val data: Any
)
