/*
 * One embedding vector with its index; the object field defaults to "embedding".
 */
package com.fenmerel.screenpal_android.network.dto

data class EmbeddingData(
    val embedding: List<Double>,
    val index: Int,
    val `object`: String = "embedding",
)
