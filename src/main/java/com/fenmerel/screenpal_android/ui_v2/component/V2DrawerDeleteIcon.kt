/*
 * Draws the drawer's delete icon, tinting it by whether selectedIds is empty; because it reads
 * that shared state during composition, the tint updates whenever the selection changes.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class V2DrawerDeleteIcon(
	private val selectedIds: MutableState<Set<String>>,
) {
	@Composable
	operator fun invoke() {
			// The second argument is the content description used by accessibility services.
			Icon(
				Icons.Default.Delete,
				"\u5220\u9664",
				tint =
				// Error tint when something is selected, dimmed tint otherwise
				if (!selectedIds.value.isEmpty()) {
					MaterialTheme.colorScheme.error
				} else {
					MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35F)
				},
			)
	}
}
