/*
 * Draws one card in the user's skill list and sends taps to the caller's callbacks; the only state
 * it holds is whether the delete confirmation dialog is open. A tap on the card body calls onEdit,
 * and the right-hand icon buttons handle cloud detail, share and delete. The delete button only
 * opens the dialog, so onDelete runs only after the user confirms. The badge text is derived from
 * the model fields and isUpdating on each composition.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillUiModel

/**
 * 「我的技能」中的一张技能卡：点卡片编辑；右侧分享、删除（需确认），已关联云端的技能可看云端详情。
 * 审核状态、发布状态与「有更新」标记显示在名称下方。
 */
@Composable
fun UserSkillCard(
    skill: UserSkillUiModel,
    isUpdating: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onCloudDetail: () -> Unit,
) {
    // Plain remember keeps this flag only while the card stays in composition; it is not saveable,
    // so an open dialog is lost when the activity is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    // Dismissing, cancelling and confirming all reset the flag first; confirm then calls onDelete.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除技能") },
            text = { Text("确定要删除「${skill.name}」吗？") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
    // listOfNotNull drops each label whose condition fails, so the list may be empty. Example:
    // reviewStatus "PENDING", published with a remoteId, and isUpdating gives 审核中 · 已发布 · 有更新. The
    // 已导入 badge can never appear with 已发布, because it needs isPublished to be false.
    val badges = listOfNotNull(
        when (skill.reviewStatus) {
            "PENDING" -> "审核中"
            "REJECTED" -> "审核未通过"
            else -> null
        },
        "已发布".takeIf { skill.isPublished && skill.remoteId != null },
        "已导入".takeIf { skill.isImported && !skill.isPublished },
        "有更新".takeIf { isUpdating },
    )
    // clickable covers the whole card, so a tap anywhere outside the icon buttons calls onEdit.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column whatever width the icon buttons leave.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name is kept to one line and ends with an ellipsis instead of wrapping.
                Text(skill.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (badges.isNotEmpty()) {
                    // The whole badge line takes the error color when isUpdating is true, even
                    // when other badges are shown with it.
                    Text(
                        badges.joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isUpdating) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    )
                }
                // A blank or whitespace-only description is left out, so no empty row is drawn.
                if (skill.description.isNotBlank()) {
                    Text(
                        skill.description,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // This line always shows the set count and version, and drops the app names when
                // the list is empty. Example: apps [A, B], 3 sets and version 2 give "A、B · 3 个按键集
                // · v2".
                Text(
                    listOfNotNull(
                        skill.targetAppNames.takeIf { it.isNotEmpty() }?.joinToString("、"),
                        "${skill.instructionSetCount} 个按键集",
                        "v${skill.version}"
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The cloud button appears only when remoteId is set, so this card never calls
            // onCloudDetail for a skill without one.
            if (skill.remoteId != null) {
                IconButton(onClick = onCloudDetail) { Icon(Icons.Default.Cloud, contentDescription = "云端详情") }
            }
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, contentDescription = "分享") }
            // This only raises the dialog flag; onDelete waits for confirmation in the dialog
            // above.
            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
    }
}
