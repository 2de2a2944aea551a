package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenmerel.screenpal_android.data.preference.Task

/**
 * Shared UI state for the drawer. Each callback writes these holders directly, so every row sees
 * the same selection, menu and dialog state.
 */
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
        // index must be within items; the list passed here must match the one the lazy list was
        // built from.
        val task = items[index]
        // The callbacks read each holder's .value when they run, so they stay current without
        // those holders being remember keys.
        V2DrawerHistoryItem(
            title = task.prompt,
            stepsCount = task.steps.size,
            isSelected = selectedIds.value.contains(task.id),
            isMenuExpanded = menuTaskId.value == task.id,
            onClick = remember(task, onHistoryClick) {
                {
                    // In selection mode a click toggles the item instead of opening it
                    if (selectionMode.value) {
                        // A new set is assigned instead of mutating the old one, so the state
                        // change is seen and rows recompose.
                        selectedIds.value = if (selectedIds.value.contains(task.id)) {
                            selectedIds.value - task.id
                        } else {
                            selectedIds.value + task.id
                        }
                    } else {
                        onHistoryClick(task)
                    }
                }
            },
            onLongClick = remember(task) {
                {
                    // While selecting, a long press toggles the same way a click does. Otherwise
                    // it opens this row's menu, replacing any menu already open.
                    if (selectionMode.value) {
                        selectedIds.value = if (selectedIds.value.contains(task.id)) {
                            selectedIds.value - task.id
                        } else {
                            selectedIds.value + task.id
                        }
                    } else {
                        menuTaskId.value = task.id
                    }
                }
            },
            onMenuDismiss = remember {
                { menuTaskId.value = null }
            },
            onDeleteClick = remember(task) {
                {
                    menuTaskId.value = null
                    selectionMode.value = false
                    // Delete acts on the selection, so the selection is reduced to just this task
                    // before the dialog opens.
                    selectedIds.value = setOf(task.id)
                    showDeleteDialog.value = true
                }
            },
            onRenameClick = remember(task) {
                {
                    menuTaskId.value = null
                    selectionMode.value = false
                    selectedIds.value = emptySet()
                    renameTaskId.value = task.id
                    // The rename field starts from the task's current prompt.
                    renameText.value = task.prompt
                    showRenameDialog.value = true
                }
            },
            onMenuClick = remember(task) {
                {
                    menuTaskId.value = null
                    // Selection mode starts with this task already selected.
                    selectionMode.value = true
                    selectedIds.value = setOf(task.id)
                }
            },
        )
    }
}
