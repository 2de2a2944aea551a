/*
 * Holds the role screen's loading flag, reviewer status and optional error.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

data class V2RoleUiState(
    val isLoading: Boolean = false,
    val isReviewer: Boolean = false,
    val error: String? = null
)
