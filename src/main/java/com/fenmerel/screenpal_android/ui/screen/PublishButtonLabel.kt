/*
 * Draws the publish button's label inside a row: a 24 dp progress spinner while the observed
 * publish status is Loading, otherwise the text "发布".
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

internal class PublishButtonLabel(
    private val publishStatus: State<InstructionViewModel.PublishStatus>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state's value during composition makes the label recompose when the status
        // changes; any status other than Loading shows the text.
        if (this.publishStatus.value is InstructionViewModel.PublishStatus.Loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            Text("发布")
        }
    }
}
