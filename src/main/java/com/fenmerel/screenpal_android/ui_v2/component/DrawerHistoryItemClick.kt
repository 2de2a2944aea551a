/*
 * Handles a tap on a history row: in selection mode it toggles the task id in selectedIds,
 * otherwise it hands the task to onHistoryClick.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.preference.Task

internal class DrawerHistoryItemClick(
	private val task: Task,
	private val onHistoryClick: (Task) -> Unit,
	private val selectionMode: MutableState<Boolean>,
	private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
	override fun invoke() {
		if (selectionMode.value) {
			val newSet: Set<String>
			if (selectedIds.value.contains(task.id)) {
				newSet = selectedIds.value - task.id
			} else {
				newSet = selectedIds.value + task.id
			}

			selectedIds.value = newSet
			// Deselecting the last id, e.g. {a} minus a, also ends selection mode.
			if (newSet.isEmpty()) {
				selectionMode.value = false
			}
		} else {
			onHistoryClick(task)
		}
	}
}
