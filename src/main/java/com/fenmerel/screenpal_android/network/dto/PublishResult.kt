/*
 * Immutable pair of a remote id and its publish URL.
 */
package com.fenmerel.screenpal_android.network.dto

data class PublishResult(
    val remoteId: String,
    val publishUrl: String
)
