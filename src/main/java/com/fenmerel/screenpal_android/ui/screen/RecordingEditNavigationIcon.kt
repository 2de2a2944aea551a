/*
 * Renders a back-arrow icon button that calls onBack when tapped; the auto-mirrored arrow flips in
 * right-to-left layouts.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RecordingEditNavigationIcon(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
