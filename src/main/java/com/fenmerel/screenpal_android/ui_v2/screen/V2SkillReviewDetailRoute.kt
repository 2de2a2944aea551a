/*
 * Shows one skill review taken from the view model's cached list and lets a reviewer approve it or
 * reject it with a written reason. The route reads uiState with lifecycle awareness, looks up the
 * item by reviewId, and sends approve or reject calls to V2SkillReviewViewModel. The outcome comes
 * back as uiState.message or uiState.error, and each is shown in its own dialog. A private mapper
 * turns the review item into a SkillDetailResult so the shared skill detail content can render it.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.gson.GsonBuilder
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewItem
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import com.fenmerel.screenpal_android.ui_v2.util.rememberV2StatusBarTopPadding
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillReviewViewModel

/**
 * The view model's cache must hold reviewId; otherwise the screen shows only a not-found message
 * and both action buttons stay disabled.
 */
@Composable
fun V2SkillReviewDetailRoute(
    reviewId: String,
    onBack: () -> Unit,
    viewModel: V2SkillReviewViewModel
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    rememberV2StatusBarTopPadding()

    // Keyed on uiState.items as well as reviewId, so the lookup runs again whenever the list in
    // state changes, for example after an approve or reject updates the item, and the buttons then
    // see its new status.
    val item = remember(reviewId, uiState.items) {
        viewModel.getCachedItem(reviewId)
    }

    // Local dialog state: visibility, the typed reason and an inline validation error. A result
    // message resets all three together.
    var showRejectDialog by remember { mutableStateOf(false) }
    var rejectMsg by remember { mutableStateOf("") }
    var rejectError by remember { mutableStateOf<String?>(null) }

    // A result message closes and resets the reject dialog
    LaunchedEffect(uiState.message) {
        if (uiState.message != null) {
            showRejectDialog = false
            rejectMsg = ""
            rejectError = null
        }
    }

    // Confirming the result message clears it and also leaves the screen, while dismissing it from
    // outside only clears it and stays.
    if (uiState.message != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearMessage() },
            title = { Text("提示") },
            text = { Text(uiState.message ?: "") },
            confirmButton = {
                Button(onClick = {
                    viewModel.clearMessage()
                    onBack()
                }) { Text("确认") }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        )
    }

    // Errors are only cleared here, so the reject dialog and its typed text stay in place and the
    // reviewer can retry.
    if (uiState.error != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            title = { Text("错误") },
            text = { Text(uiState.error ?: "") },
            confirmButton = {
                TextButton(onClick = { viewModel.clearError() }) {
                    Text("确定")
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        )
    }

    if (showRejectDialog) {
        AlertDialog(
            onDismissRequest = { showRejectDialog = false },
            title = { Text("驳回审核") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Editing clears any validation error, so the error disappears as soon as the
                    // reviewer types.
                    TextField(
                        value = rejectMsg,
                        onValueChange = { rejectMsg = it; rejectError = null },
                        placeholder = { Text("请填写审核意见") },
                        supportingText = {
                            if (rejectError != null) {
                                Text(rejectError!!, color = MaterialTheme.colorScheme.error)
                            }
                        },
                        singleLine = false,
                        minLines = 3
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val msg = rejectMsg.trim()
                        if (msg.isBlank()) {
                            // The reason is trimmed first, so whitespace-only input counts as
                            // empty; "   " lands here and no request is sent.
                            rejectError = "驳回原因不能为空"
                        } else {
                            // The trimmed text is sent, not the raw field value.
                            viewModel.reject(reviewId, msg)
                        }
                    },
                    enabled = !uiState.isUpdating
                ) {
                    // Confirm is disabled while an update is in flight, which keeps a double tap
                    // from sending a second reject.
                    Text(if (uiState.isUpdating) "处理中..." else "确认驳回")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRejectDialog = false }) { Text("取消") }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        )
    }

    Scaffold(
        topBar = {
            V2ScreenTopBar(
                title = "技能审核",
                onBack = onBack
            )
        },
        bottomBar = {
            BottomAppBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both actions need a loaded item in status PENDING and no update in progress,
                    // so an item that was already reviewed shows disabled buttons. The null check
                    // comes before item.status, which lets Kotlin smart-cast item.
                    OutlinedButton(
                        onClick = { showRejectDialog = true },
                        modifier = Modifier.weight(1f),
                        enabled = item != null && !uiState.isUpdating && item.status == "PENDING",
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("拒绝")
                    }
                    Button(
                        onClick = { viewModel.approve(reviewId) },
                        modifier = Modifier.weight(1f),
                        enabled = item != null && !uiState.isUpdating && item.status == "PENDING",
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(if (uiState.isUpdating) "处理中..." else "通过")
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        if (item == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Text("数据不存在或已更新，请返回列表重试", color = MaterialTheme.colorScheme.error)
            }
        } else {
            // Keyed on item, so the conversion and its JSON serialization run again only when a
            // different item instance is looked up.
            val skillResult = remember(item) {
                item.toSkillDetailResult()
            }

            V2SkillDetailContent(
                skill = skillResult,
                paddingValues = paddingValues,
                showEdit = true
            )
        }
    }
}

/**
 * Maps a review item's loosely typed payload map onto the fields of SkillDetailResult, falling
 * back to defaults for anything missing or of an unexpected type.
 */
private fun SkillReviewItem.toSkillDetailResult(): SkillDetailResult {
    // A new Gson is made on each call and is used only to re-encode non-string instruction sets
    // and path trees as JSON text.
    val gson = GsonBuilder().create()
    // A missing payload becomes an empty map, so every payload field takes its fallback: null for
    // the collections, the tree and the sets, and "" for instruction. In targetApps, a null key or
    // value becomes "", and a value that is not a map yields null.
    val payload = this.payload ?: emptyMap<String, Any?>()

    // targetApps
    val targetApps = (payload["targetApps"] as? Map<*, *>)?.entries?.associate {
        (it.key?.toString() ?: "") to (it.value?.toString() ?: "")
    }

    // instructionSets
    val instructionSetsRaw = payload["instructionSets"] ?: payload["instruction_sets"]
    // The camelCase key wins, and snake_case is used when the camelCase key is absent or null. A
    // String is kept as is and any other value, such as a list of maps, is serialized to JSON, so
    // the result is always a string or null.
    val instructionSetsStr = when (instructionSetsRaw) {
        is String -> instructionSetsRaw
        null -> null
        else -> gson.toJson(instructionSetsRaw)
    }

    // userPathTree
    val userPathTreeRaw = payload["userPathTree"] ?: payload["user_path_tree"]
    // Same key fallback and string-or-JSON rule as the instruction sets.
    val userPathTreeStr = when (userPathTreeRaw) {
        is String -> userPathTreeRaw
        null -> null
        else -> gson.toJson(userPathTreeRaw)
    }

    // allowedTools & tags
    val allowedTools = (payload["allowedTools"] as? List<*>)?.mapNotNull { it?.toString() }
    // As with allowedTools, a value that is not a list yields null, null elements are dropped and
    // the rest are stringified, so ["a", null] becomes ["a"].
    val tags = (payload["tags"] as? List<*>)?.mapNotNull { it?.toString() }

    // remoteId falls back to skillId and then to "". version defaults to 1, authorName is always
    // null, and the four trailing positional arguments are fixed at 0, 0, false and false.
    return SkillDetailResult(
        remoteId = this.remoteId ?: this.skillId ?: "",
        name = this.name,
        description = this.description,
        authorName = null,
        version = this.version ?: 1,
        targetApps = targetApps,
        instruction = payload["instruction"]?.toString() ?: "",
        allowedTools = allowedTools,
        tags = tags,
        userPathTree = userPathTreeStr,
        instructionSets = instructionSetsStr,
        0,
        0,
        false,
        false
    )
}
