/*
 * Supplies the top-bar action slot for the ability center. When composed, it reads the filter from
 * the current UI state and shows an add button that calls onCreateSkill. Because the value is read
 * during composition, a filter change recomposes the bar and adds or removes the button.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityCenterUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityFilter

internal class V2AbilityCenterRouteTopBarAction(
    private val onCreateSkill: () -> Unit,
    private val uiState: State<V2AbilityCenterUiState>,
) {
    /**
     * The row scope is taken only to fit the slot's signature and is never used.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") rowScope: RowScope,
    ) {
        // The MCP filter has no create action in the top bar
        if (uiState.value.filter != V2AbilityFilter.MCP) {
            IconButton(onCreateSkill) { Icon(Icons.Default.Add, contentDescription = "新建技能") }
        }
    }
}
