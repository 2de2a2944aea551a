package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Content of the rename confirm button. A click renames the target task, if any, with the current
 * text, then clears the selection and closes the dialog.
 */
internal class V2DrawerRenameConfirmButton(
	private val targetId: String?,
	private val onRenameTask: (String, String) -> Unit,
	private val renameText: MutableState<String>,
	private val selectedIds: MutableState<Set<String>>,
	private val selectionMode: MutableState<Boolean>,
	private val showRenameDialog: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke() {
			// Click handler is remembered and rebuilt only when the target or the callback changes
			// renameText is read when the click happens, so typing does not rebuild the handler.
			val onRenameClick: () -> Unit = remember(targetId, onRenameTask) {
				{
					if (targetId != null) {
						onRenameTask(targetId, renameText.value)
					}
					// Runs even when targetId is null, so the dialog still closes and the
					// selection resets.
					selectedIds.value = emptySet()
					selectionMode.value = false
					showRenameDialog.value = false
				}
			}
			// Enabled only with non-blank trimmed text and a target, so whitespace-only names
			// never reach onRenameTask.
			TextButton(
				onClick = onRenameClick,
				enabled = !renameText.value.trim().isBlank() && targetId != null,
			) { Text("\u786e\u5b9a") }
	}
}
