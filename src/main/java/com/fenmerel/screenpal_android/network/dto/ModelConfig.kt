/*
 * Holds model connection settings as four required strings, none defaulted.
 */
package com.fenmerel.screenpal_android.network.dto

data class ModelConfig(
    val provider: String,
    val baseUrl: String,
    val apiKey: String,
    val modelName: String
)
