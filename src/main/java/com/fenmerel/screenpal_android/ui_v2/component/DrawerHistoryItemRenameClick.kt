/*
 * Opens the rename dialog for one task from its row menu: closes the menu, clears any
 * multi-selection and records which task is being renamed.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.preference.Task

internal class DrawerHistoryItemRenameClick(
	private val task: Task,
	private val menuTaskId: MutableState<String?>,
	private val selectionMode: MutableState<Boolean>,
	private val selectedIds: MutableState<Set<String>>,
	private val renameTaskId: MutableState<String?>,
	private val renameText: MutableState<String>,
	private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		menuTaskId.value = null
		selectionMode.value = false
		selectedIds.value = emptySet()
		renameTaskId.value = task.id
		// The text field starts from the task's current prompt rather than empty.
		renameText.value = task.prompt
		showRenameDialog.value = true
	}
}
