/*
 * Draws the cloud-upload icon for one instruction set, and its colour shows whether that set is
 * published.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

class InstructionItemPublishIcon(
    private val instructionSet: InstructionSetEntity,
) {
    @Composable
    operator fun invoke() {
        // Published sets use the primary theme colour and all others use onSurfaceVariant, so the
        // icon alone shows the publish state.
        Icon(
            imageVector = Icons.Default.CloudUpload,
            contentDescription = "发布",
            tint = if (instructionSet.isPublished) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
