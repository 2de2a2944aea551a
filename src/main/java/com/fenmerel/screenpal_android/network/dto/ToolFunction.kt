/*
 * Describes one function by name and description; parameters is untyped and defaults to null.
 */
package com.fenmerel.screenpal_android.network.dto

data class ToolFunction(
    val name: String,
    val description: String,
    val parameters: Any? = null
)
