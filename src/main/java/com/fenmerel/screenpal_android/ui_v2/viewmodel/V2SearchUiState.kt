/*
 * Holds the search screen's query text, in-progress flag and matching task results.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import com.fenmerel.screenpal_android.ui_v2.search.TaskSearchResult

data class V2SearchUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val results: List<TaskSearchResult> = emptyList()
)
