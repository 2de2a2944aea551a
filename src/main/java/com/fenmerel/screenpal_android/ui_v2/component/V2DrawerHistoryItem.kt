/*
 * Draws one history row and, while isMenuExpanded is true, its popup menu. It holds no state: the
 * highlight, the check mark and the popup all follow the flags passed in. Every tap, long press
 * and menu choice goes straight to a caller callback, so the caller decides what selection or menu
 * change follows.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.fenmerel.screenpal_android.ui_v2.design.V2Spacing

/**
 * 抽屉中的一条历史任务：标题和步骤数；选中时高亮并带勾。
 * 长按弹出菜单（重命名、多选、删除），菜单贴在条目左下方。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun V2DrawerHistoryItem(
    title: String,
    stepsCount: Int,
    isSelected: Boolean,
    isMenuExpanded: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMenuDismiss: () -> Unit,
    onDeleteClick: () -> Unit,
    onRenameClick: () -> Unit,
    onMultiSelectClick: () -> Unit,
) {
    Box {
        // Order matters here: background and combinedClickable come before padding, so both the
        // color and the touch area cover the padded edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(12.dp),
                )
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = V2Spacing.md, vertical = V2Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width that is left, keeping the check icon at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                // A long title stays on one line and ends in an ellipsis, so it never adds lines
                // to the row.
                Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "$stepsCount 步",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (isSelected) {
                Icon(Icons.Default.CheckCircle, contentDescription = "已选中", tint = MaterialTheme.colorScheme.primary)
            }
        }
        if (isMenuExpanded) {
            // Converts the spacing values from dp to whole pixels with the current density,
            // because the position provider works in pixels; e.g. at density 2.0 a 16.dp value
            // becomes 32 px.
            val offset = with(LocalDensity.current) { IntOffset(V2Spacing.lg.roundToPx(), V2Spacing.xs.roundToPx()) }
            // focusable = true lets the popup take focus, so a back press or a tap outside it
            // calls onMenuDismiss.
            Popup(
                popupPositionProvider = V2MenuPopupPositionProvider(offset),
                onDismissRequest = onMenuDismiss,
                properties = PopupProperties(focusable = true),
            ) {
                Surface(shape = RoundedCornerShape(12.dp), shadowElevation = 6.dp, tonalElevation = 2.dp) {
                    // The menu has a fixed 160.dp width, so it does not size itself to its longest
                    // label.
                    Column(modifier = Modifier.width(160.dp)) {
                        V2DropdownMenuItem(text = "重命名", onClick = onRenameClick)
                        V2DropdownMenuItem(text = "多选", onClick = onMultiSelectClick)
                        // Delete is the only item drawn in the error color.
                        V2DropdownMenuItem(text = "删除", onClick = onDeleteClick, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
