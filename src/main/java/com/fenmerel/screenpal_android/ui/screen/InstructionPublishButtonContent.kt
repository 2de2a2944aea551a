/*
 * Fills the row inside the publish button from the shared publish status state, and reads that
 * state again on each composition.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

class InstructionPublishButtonContent(
    private val publishStatus: State<InstructionViewModel.PublishStatus>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // While the status is Loading, a 24dp spinner replaces the label. Every other status,
        // errors included, shows the plain label.
        if (publishStatus.value is InstructionViewModel.PublishStatus.Loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            Text("发布")
        }
    }
}
