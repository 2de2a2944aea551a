package com.fenmerel.screenpal_android.network.dto

/**
 * The model settings that init_config shares across models: the provider and its API key.
 */
data class CommonModelConfig(
    val provider: String,
    val apiKey: String
)
