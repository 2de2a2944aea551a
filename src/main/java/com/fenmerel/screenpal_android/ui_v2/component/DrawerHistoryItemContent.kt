/*
 * Renders one row of a lazy drawer history list. It looks up the task at the given index and
 * passes it to V2DrawerHistoryItem, together with the selection, menu, rename and delete-dialog
 * state. This instance receives the state holders rather than creating them, so every row it
 * renders reads and writes the same holders.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenmerel.screenpal_android.data.preference.Task

internal class DrawerHistoryItemContent(
    private val items: List<Task>,
    private val onHistoryClick: (Task) -> Unit,
    private val selectedIds: MutableState<Set<String>>,
    private val menuTaskId: MutableState<String?>,
    private val selectionMode: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val renameTaskId: MutableState<String?>,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the list's item count must equal
        // items.size.
        val task = items[index]
        V2DrawerHistoryItem(
            title = task.prompt,
            stepsCount = task.steps.size,
            isSelected = selectedIds.value.contains(task.id),
            isMenuExpanded = menuTaskId.value == task.id,
            onClick = remember(task, onHistoryClick) {
                DrawerHistoryItemClick(task, onHistoryClick, selectionMode, selectedIds)
            },
            onLongClick = remember(task) {
                DrawerHistoryItemLongClick(task, selectionMode, selectedIds, menuTaskId)
            },
            onMenuDismiss = remember {
                DrawerHistoryItemMenuDismiss(menuTaskId)
            },
            onDeleteClick = remember(task) {
                DrawerHistoryItemDeleteClick(task, menuTaskId, selectionMode, selectedIds, showDeleteDialog)
            },
            onRenameClick = remember(task) {
                DrawerHistoryItemRenameClick(task, menuTaskId, selectionMode, selectedIds, renameTaskId, renameText, showRenameDialog)
            },
            onMultiSelectClick = remember(task) {
                DrawerHistoryItemMultiSelectClick(task, menuTaskId, selectionMode, selectedIds)
            },
        )
    }
}
