/*
 * Fills the delete button with a progress spinner while isDeleting is true, and otherwise with the
 * standard delete icon and its content description.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CommunitySkillDeleteIconContent(
    private val isDeleting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The 24 dp size goes only to the spinner, keeping it the same size as the default icon it
        // stands in for.
        val deleteModifier = Modifier.size(24.dp)
        // Reading isDeleting.value during composition makes a change of the flag recompose this
        // content and swap the two.
        if (isDeleting.value) {
            CircularProgressIndicator(
                modifier = deleteModifier,
                color = MaterialTheme.colorScheme.onErrorContainer,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "\u5220\u9664\u6280\u80fd\u793e\u533a\u6280\u80fd"
            )
        }
    }
}
