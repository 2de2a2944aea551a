/*
 * Result of an import, which reports the current import count.
 */
package com.fenmerel.screenpal_android.network.dto

data class ImportResult(
    val currentImportCount: Int,
)
