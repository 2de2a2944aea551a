/*
 * Emits one dropdown entry per sort option into the caller's column, applying the chosen sort and
 * closing the menu on click.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fenmerel.screenpal_android.ui_v2.component.V2DropdownMenuItem
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketViewModel

@Composable
fun ColumnScope.V2SortMenuItems(
    viewModel: V2SkillMarketViewModel,
    sortMenuExpanded: MutableState<Boolean>,
    uiState: State<V2SkillMarketUiState>
) {
    // The first element of each pair is the key passed to updateSort and compared with
    // uiState.sort; the second is only the visible label.
    val options = listOf(
        "newest" to "最新发布",
        "oldest" to "最早发布",
        "popular" to "最多点赞",
        "imports_desc" to "最多导入"
    )
    // The check mark goes only to the entry whose key equals uiState.sort, so a sort value outside
    // this list leaves every entry unchecked; clicking collapses the menu through the shared
    // sortMenuExpanded state.
    options.forEach { (value, label) ->
        V2DropdownMenuItem(
            text = label,
            onClick = {
                viewModel.updateSort(value)
                sortMenuExpanded.value = false
            },
            trailingIcon = if (uiState.value.sort == value) ({ Icon(Icons.Default.Check, contentDescription = null) }) else null
        )
    }
}
