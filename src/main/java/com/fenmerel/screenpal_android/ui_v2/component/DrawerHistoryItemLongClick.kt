/*
 * Handles a long press on a history row: in selection mode it toggles the task id exactly as a tap
 * does, ending selection mode when the set empties.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.preference.Task

internal class DrawerHistoryItemLongClick(
	private val task: Task,
	private val selectionMode: MutableState<Boolean>,
	private val selectedIds: MutableState<Set<String>>,
	private val menuTaskId: MutableState<String?>,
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
			if (newSet.isEmpty()) {
				selectionMode.value = false
			}
		} else {
			// Outside selection mode the long press opens this row's menu.
			menuTaskId.value = task.id
		}
	}
}
