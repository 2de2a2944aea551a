/*
 * Shows a step's index as plain, unstyled text in a row, printed exactly as given with no offset.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TaskStepBadge(private val index: Int) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = index.toString(),
        )
    }
}
