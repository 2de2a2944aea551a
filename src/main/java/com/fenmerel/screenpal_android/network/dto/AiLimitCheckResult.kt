/*
 * AI limit state for a device; the JSON keys must match these property names exactly.
 */
package com.fenmerel.screenpal_android.network.dto

data class AiLimitCheckResult(
    val deviceMac: String,
    val limit: Int,
    val currentCount: Int,
    val remaining: Int,
    val isLimited: Boolean
)
