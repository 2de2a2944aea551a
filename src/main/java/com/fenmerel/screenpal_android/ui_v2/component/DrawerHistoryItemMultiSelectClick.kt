/*
 * Enters multi-select from a row menu: closes the menu, turns on selection mode and starts the
 * selection with only this task, so later taps toggle from there.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.preference.Task

internal class DrawerHistoryItemMultiSelectClick(
	private val task: Task,
	private val menuTaskId: MutableState<String?>,
	private val selectionMode: MutableState<Boolean>,
	private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
	override fun invoke() {
		menuTaskId.value = null
		selectionMode.value = true
		selectedIds.value = setOf(task.id)
	}
}
