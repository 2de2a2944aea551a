/*
 * Carries an instruction to publish. Every field is required and non-nullable, and steps accept
 * elements of any type.
 */
package com.fenmerel.screenpal_android.network.dto

data class PublishInstructionRequest(
    val localId: String,
    val title: String,
    val description: String,
    val authorName: String,
    val deviceInfo: String,
    val tags: List<String>,
    val steps: List<Any>
)
