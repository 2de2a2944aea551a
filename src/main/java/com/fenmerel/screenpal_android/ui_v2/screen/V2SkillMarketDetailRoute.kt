/*
 * Shows one remote skill's detail page: it asks the view model to load by remoteId, collects its
 * uiState, and renders a top bar, a bottom bar driven by the same state and view model, and a
 * scrolling list of header, target apps, footer and instruction sets. Success messages and errors
 * appear as dialogs over the content. Dismissing a dialog clears its value in the view model, and
 * confirming a success message also navigates back.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.ui_v2.component.V2AlertDialog
import com.fenmerel.screenpal_android.ui_v2.component.V2LoadingContent
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketDetailViewModel

@Composable
fun V2SkillMarketDetailRoute(
    remoteId: String,
    onBack: () -> Unit,
    viewModel: V2SkillMarketDetailViewModel = viewModel()
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept across recompositions by remember and handed to every instruction-set item, so expand
    // or collapse choices survive list updates on this screen.
    val expandedInstructionSets: SnapshotStateMap<String, Boolean> = remember {
        mutableStateMapOf()
    }

    // Keyed on remoteId, so loading runs on first composition and again only when a different id
    // is passed.
    LaunchedEffect(remoteId) {
        viewModel.load(remoteId)
    }

    // Any non-null message opens a dialog whose wording is picked by substring: a message
    // containing 更新 (update) gets the update-success title and text, and any other message gets
    // the import-success wording.
    uiState.message?.let { message ->
        val isUpdateMessage = message.contains("更新")
        V2AlertDialog(
            onDismissRequest = viewModel::clearMessage,
            title = if (isUpdateMessage) "更新成功" else "导入成功",
            text = if (isUpdateMessage) "技能已成功更新到最新版本，您可以在本地使用该技能。" else "技能已成功导入到「技能库」，您可以在本地使用该技能。",
            confirmText = "确定",
            onConfirm = {
                viewModel.clearMessage()
                onBack()
            }
        )
    }

    // Both dismiss and confirm only clear the error, so the user stays on this screen.
    uiState.error?.let { error ->
        V2AlertDialog(
            onDismissRequest = viewModel::clearError,
            title = "提示",
            text = error,
            confirmText = "确定",
            onConfirm = viewModel::clearError
        )
    }

    Scaffold(
        topBar = {
            V2ScreenTopBar(
                title = "技能详情",
                onBack = onBack
            )
        },
        bottomBar = {
            V2SkillMarketDetailBottomBar(
                uiState = uiState,
                model = viewModel
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        if (uiState.isLoading) {
            // Loading is checked before detail, so a null detail while loading shows the spinner
            // instead of the failure text.
            V2LoadingContent(modifier = Modifier.padding(paddingValues))
            // Leaves the content lambda early so nothing below is composed while loading.
            return@Scaffold
        }

        val detail = uiState.detail
        // Reached only after loading ends without a detail.
        if (detail == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加载失败",
                    color = MaterialTheme.colorScheme.error
                )
            }
            return@Scaffold
        }

        // Keyed on the raw JSON string, so parsing reruns only when that string changes. Null or
        // blank input, a null Gson result, or any parse exception all yield an empty list, which
        // shows the no-instruction-sets item.
        val instructionSets = remember(detail.instructionSets) {
            try {
                val jsonString = detail.instructionSets
                if (jsonString.isNullOrBlank()) {
                    emptyList()
                } else {
                    // The anonymous TypeToken subclass keeps the generic element type that erasure
                    // would otherwise drop, so Gson builds SkillInstructionSet objects.
                    val listType = object : TypeToken<List<SkillInstructionSet>>() {}.type
                    Gson().fromJson<List<SkillInstructionSet>>(jsonString, listType)
                        ?: emptyList()
                }
            } catch (e: Exception) {
                emptyList()
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            item {
                SkillDetailHeader(detail = detail)
            }

            // A null targetApps is treated as empty, and the whole row is then skipped.
            val targetApps = detail.targetApps.orEmpty()
            if (targetApps.isNotEmpty()) {
                item {
                    SkillDetailTargetApps(targetApps = targetApps)
                }
            }

            item {
                SkillDetailFooter(detail = detail)
            }

            item {
                SkillDetailInstructionSetsHeader()
            }

            if (instructionSets.isNotEmpty()) {
                instructionSets.forEach { instructionSet ->
                    item(key = "instruction_set_${instructionSet.id}") {
                        SkillDetailInstructionSetItem(
                            instructionSet = instructionSet,
                            expandedInstructionSets = expandedInstructionSets,
                            context = context
                        )
                    }
                }
            } else {
                // The placeholder appears under the section header whenever parsing produced
                // nothing.
                item {
                    SkillDetailNoInstructionSets()
                }
            }

            item {
                SkillDetailBottomSpacer()
            }
        }
    }
}
