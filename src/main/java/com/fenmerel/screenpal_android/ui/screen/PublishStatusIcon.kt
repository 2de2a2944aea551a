/*
 * Shows a cloud-upload icon for one instruction, tinted with the theme's primary color when the
 * instruction is published and with onSurfaceVariant otherwise.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

internal class PublishStatusIcon(
    private val instruction: InstructionSetEntity
) {
    @Composable
    operator fun invoke() {
        val published: Boolean = this.instruction.isPublished
        val tint = if (published) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant
        // The content description stays the same in both states, so screen readers hear the same
        // word whether or not the instruction is published.
        Icon(
            imageVector = Icons.Default.CloudUpload,
            contentDescription = "发布",
            tint = tint
        )
    }
}
