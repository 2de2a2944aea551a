/*
 * Reports whether an interaction succeeded, along with the new count.
 */
package com.fenmerel.screenpal_android.network.dto

data class InteractResult(val success: Boolean, val newCount: Int)
