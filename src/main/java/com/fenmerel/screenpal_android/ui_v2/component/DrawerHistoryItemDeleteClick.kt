/*
 * Starts deleting one task from its row menu: closes the menu, leaves selection mode, narrows
 * selectedIds to just this task and only then shows the delete dialog.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.preference.Task

internal class DrawerHistoryItemDeleteClick(
	private val task: Task,
	private val menuTaskId: MutableState<String?>,
	private val selectionMode: MutableState<Boolean>,
	private val selectedIds: MutableState<Set<String>>,
	private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		menuTaskId.value = null
		selectionMode.value = false
		selectedIds.value = setOf(task.id)
		showDeleteDialog.value = true
	}
}
