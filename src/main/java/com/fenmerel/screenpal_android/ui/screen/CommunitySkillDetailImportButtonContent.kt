/*
 * Draws the inside of an import button: an icon and a label that switch together, based on one
 * shared boolean. Reading `shouldShowUpdate.value` during composition makes this content redraw
 * whenever that state is changed elsewhere.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CommunitySkillDetailImportButtonContent(
    private val shouldShowUpdate: MutableState<Boolean>
) {

    /**
     * Because this is a `RowScope` extension, it can only be called where a row receiver is in
     * scope, such as a Row or Button content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The icon has no description because the Text beside it labels the button.
        Icon(
            if (shouldShowUpdate.value) Icons.Default.Refresh else Icons.Default.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        // Uses the same check as the icon, so the label and icon always switch as a pair.
        Text(if (shouldShowUpdate.value) "更新" else "导入")
    }
}
