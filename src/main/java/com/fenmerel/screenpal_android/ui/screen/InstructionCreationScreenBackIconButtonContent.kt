/*
 * Draws an icon button with an auto-mirrored back arrow that calls the supplied callback when
 * tapped.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Holds the back callback so callers can compose the button by invoking the instance.
 */
internal class InstructionCreationScreenBackIconButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") },
        )
    }
}
