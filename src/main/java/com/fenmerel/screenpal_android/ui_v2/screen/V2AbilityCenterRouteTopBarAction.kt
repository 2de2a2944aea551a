package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityCenterUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityFilter

internal class V2AbilityCenterRouteTopBarAction(
    private val onCreateSkill: () -> Unit,
    private val uiState: State<V2AbilityCenterUiState>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Redraw unless the caller marks the arguments as unchanged (bit 16 set, bit 0 clear)
        // while the composer may skip. In that case the whole group is skipped.
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1695720631,
                    changed,
                    -1,
                    "com.fenmerel.screenpal_android.ui_v2.screen.V2AbilityCenterRoute.<anonymous>.<anonymous> (V2AbilityCenterRoute.kt:99)",
                )
            }

            // The MCP filter has no create action in the top bar
            if (uiState.value.filter != V2AbilityFilter.MCP) {
                IconButton(onCreateSkill, content = `ComposableSingletons$V2AbilityCenterRouteKt`.lambda_1)
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the button as last emitted.
            composer.skipToGroupEnd()
        }

        return Unit
    }
}
