/*
 * Describes one interaction by a device; content defaults to null.
 */
package com.fenmerel.screenpal_android.network.dto

data class InteractRequest(val remoteId: String, val type: String, val deviceId: String, val content: String? = null)
