package com.fenmerel.screenpal_android.network.dto

/**
 * The envelope most backend replies come in: code 200 means success, message tells why a request
 * failed, and data carries the payload, null when the request failed.
 */
data class CommunityApiResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?
)
