/*
 * Renders the chat drawer: a header with new chat and search, fixed feature entries, the history
 * list and two dialogs. Seven remembered states hold the row menu target, selection mode, selected
 * ids, rename target and text, and the two dialog flags. The same state objects go to every row's
 * content and to the rename confirm button, so row actions and the header controls work on one
 * shared selection. Because they use remember, all of this state is lost when the drawer leaves
 * composition.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.ui_v2.design.V2Spacing

/**
 * 聊天页抽屉：新对话、搜索、各功能入口和历史任务列表。
 * 长按任务可重命名、删除或进入多选；多选时可全选并批量删除。
 */
@Composable
fun V2DrawerContent(
    tasks: List<Task>,
    onNewChat: () -> Unit,
    onHistoryClick: (Task) -> Unit,
    onRenameTask: (String, String) -> Unit,
    onDeleteTasks: (Set<String>) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenQuickCommands: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenMySkills: () -> Unit,
    onOpenSkillMarket: () -> Unit,
    onOpenAbilityCenter: () -> Unit,
) {
    // Ids that the delete dialog counts and hands to onDeleteTasks.
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    // Id of the row whose popup menu is open, or null when no menu is open.
    val menuTaskId = remember { mutableStateOf<String?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val renameTaskId = remember { mutableStateOf<String?>(null) }
    val renameText = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }

    ModalDrawerSheet(modifier = Modifier.width(300.dp)) {
        Column(modifier = Modifier.fillMaxHeight().padding(horizontal = V2Spacing.md)) {
            // The spacer takes the free width, pushing the search button to the right edge.
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = V2Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onNewChat) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("新对话")
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onOpenSearch) { Icon(Icons.Default.Search, contentDescription = "搜索") }
            }
            DrawerEntry("快捷指令", Icons.Default.Bolt, onOpenQuickCommands)
            DrawerEntry("定时任务", Icons.Default.Alarm, onOpenSchedule)
            DrawerEntry("我的技能", Icons.Default.Widgets, onOpenMySkills)
            DrawerEntry("技能市场", Icons.Default.Storefront, onOpenSkillMarket)
            DrawerEntry("能力中心", Icons.Default.Apps, onOpenAbilityCenter)
            HorizontalDivider(modifier = Modifier.padding(vertical = V2Spacing.sm))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("历史记录", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                if (selectionMode.value) {
                    // Select all toggles. If every visible id is already selected, it clears the
                    // selection; otherwise it selects them all. For example, with tasks a, b, c
                    // and {a} selected, one tap gives {a, b, c} and the next gives an empty set,
                    // which here leaves selection mode on.
                    val visibleIds = tasks.map { it.id }.toSet()
                    TextButton(onClick = {
                        selectedIds.value =
                            if (selectedIds.value.containsAll(visibleIds)) emptySet() else visibleIds
                    }) { V2DrawerSelectAllLabel(visibleIds, selectedIds)(this) }
                    // Disabled while nothing is selected, so this button cannot open the dialog
                    // with a count of zero.
                    IconButton(
                        onClick = { showDeleteDialog.value = true },
                        enabled = selectedIds.value.isNotEmpty(),
                    ) { V2DrawerDeleteIcon(selectedIds)() }
                    // Done leaves selection mode and clears the selection in the same tap.
                    TextButton(onClick = {
                        selectionMode.value = false
                        selectedIds.value = emptySet()
                    }) { Text("完成") }
                }
            }
            // The empty note appears above a LazyColumn that still composes, with zero items.
            if (tasks.isEmpty()) {
                Text(
                    "暂无历史记录",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = V2Spacing.sm),
                )
            }
            // One content factory carries every shared state, and the list calls it with each
            // index.
            val itemContent = DrawerHistoryItemContent(
                tasks, onHistoryClick, selectedIds, menuTaskId, selectionMode,
                showDeleteDialog, renameTaskId, renameText, showRenameDialog,
            )
            // Rows are keyed by task id, so they keep their state when tasks move. Ids must be
            // unique, since LazyColumn rejects duplicate keys.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(
                    count = tasks.size,
                    key = V2DrawerItemKey({ it.id }, tasks),
                    contentType = V2DrawerItemContentType(V2DrawerNullContentType, tasks),
                ) { index -> itemContent(this, index) }
            }
        }
    }

    // Confirm hands the whole selected set to onDeleteTasks, then clears it and ends selection
    // mode. Dismissing only hides the dialog and keeps the selection.
    if (showDeleteDialog.value) {
        V2AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = "删除记录",
            text = "确定删除所选的 ${selectedIds.value.size} 条记录吗？",
            confirmText = "删除",
            onConfirm = {
                onDeleteTasks(selectedIds.value)
                selectedIds.value = emptySet()
                selectionMode.value = false
                showDeleteDialog.value = false
            },
            dismissText = "取消",
            isDestructive = true,
        )
    }

    // The confirm button gets the rename target as read in this composition, plus the shared
    // states. Cancel and an outside tap only hide the dialog, leaving renameTaskId and renameText
    // set.
    if (showRenameDialog.value) {
        AlertDialog(
            onDismissRequest = { showRenameDialog.value = false },
            title = { Text("重命名") },
            text = {
                OutlinedTextField(value = renameText.value, onValueChange = { renameText.value = it }, singleLine = true)
            },
            confirmButton = {
                V2DrawerRenameConfirmButton(renameTaskId.value, onRenameTask, renameText, selectedIds, selectionMode, showRenameDialog)()
            },
            dismissButton = { TextButton(onClick = { showRenameDialog.value = false }) { Text("取消") } },
        )
    }
}

/**
 * A plain navigation row; selected is always false, so no entry is highlighted.
 */
@Composable
private fun DrawerEntry(label: String, icon: ImageVector, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, contentDescription = null) },
        selected = false,
        onClick = onClick,
    )
}
