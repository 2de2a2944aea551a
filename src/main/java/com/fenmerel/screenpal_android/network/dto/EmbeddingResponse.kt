/*
 * Response that wraps the list of embedding entries.
 */
package com.fenmerel.screenpal_android.network.dto

data class EmbeddingResponse(
    val data: List<EmbeddingData>,
)
