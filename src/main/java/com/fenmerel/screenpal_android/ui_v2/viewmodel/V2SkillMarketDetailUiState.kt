package com.fenmerel.screenpal_android.ui_v2.viewmodel

import com.fenmerel.screenpal_android.network.dto.SkillDetailResult

/**
 * UI State for marketplace skill detail screen.
 */
data class V2SkillMarketDetailUiState(
    val remoteId: String = "",
    val detail: SkillDetailResult? = null,
    val localVersion: Int? = null,
    val canUpdate: Boolean = false,
    val isLoading: Boolean = false,
    val isImporting: Boolean = false,
    val isLiking: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
