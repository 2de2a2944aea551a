/*
 * Request body that asks the named model to embed each input string.
 */
package com.fenmerel.screenpal_android.network.dto

data class EmbeddingRequest(
    val model: String,
    val input: List<String>,
)
