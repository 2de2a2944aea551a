/*
 * Adds two actions to a top-bar row: a text button that starts a screenshot pick and an icon
 * button that triggers rotation. Both only forward taps to the caller's callbacks, and this code
 * holds no state of its own.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R

@Composable
internal fun RowScope.liveEditTopBarActions(
    onPickScreenshot: () -> Unit,
    onRotate: () -> Unit,
    hasScreenshot: Boolean,
) {
    TextButton(onClick = onPickScreenshot) {
        Text(
            text =
                if (hasScreenshot) {
                    stringResource(R.string.replace_screenshot)
                } else {
                    stringResource(R.string.upload_screenshot)
                },
        )
    }
    IconButton(
        onClick = onRotate,
        content = { Icon(Icons.Filled.Refresh, contentDescription = null) },
    )
}
