package com.fenmerel.screenpal_android.ui_v2.viewmodel

/**
 * abilities 为全部能力；items 为按 filter 与 query 筛出、列表显示的部分。
 */
data class V2AbilityCenterUiState(
    val filter: V2AbilityFilter = V2AbilityFilter.ALL,
    val query: String = "",
    val abilities: List<V2AbilityItem> = emptyList(),
    val items: List<V2AbilityItem> = emptyList(),
)
