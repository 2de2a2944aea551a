/*
 * Request body that names the item to import by its remote ID.
 */
package com.fenmerel.screenpal_android.network.dto

data class ImportRequest(
    val remoteId: String,
)
