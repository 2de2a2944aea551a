/*
 * Builds the library as a three-page pager with tabs: user skills with search, daily instruction
 * sets, and recordings. Instruction sets from InstructionViewModel are split into recordings and
 * the rest by comparing their description with RECORDED_DESCRIPTION. Publishing runs through
 * shared state. The instruction list items receive the target, title, author and dialog-flag
 * states. The dialog reads those states plus the tags and calls publishInstruction. A launched
 * effect reacts to publishStatus with a toast, closes the dialog only on success, and resets the
 * status either way. The floating button creates a skill on page 0 and an instruction on the other
 * pages.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.util.ToastUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 录制保存的指令集的说明（见 SaveRecordingFromResult），录制历史按它筛选。 */
private const val RECORDED_DESCRIPTION = "录制生成"

/**
 * 旧版指令库：三页——CoAgent（我的技能）、日常结构化指令（指令集：播放、编辑、删除、发布到社区）、
 * 结构化指令（录制历史，点开进入录制编辑器）。[initialPage] 变化时翻到那一页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun libraryContent(
    viewModel: InstructionViewModel,
    skillViewModel: UserSkillViewModel,
    initialPage: Int,
    onEditInstruction: (String) -> Unit,
    onCreateInstruction: () -> Unit,
    onOpenSkill: (String) -> Unit,
    onCreateSkill: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The page count is fixed at 3. initialPage seeds only the first composition, so the effect
    // below handles later changes.
    val pagerState = rememberPagerState(initialPage = initialPage) { 3 }
    // Jumps without animation whenever initialPage changes after the first composition.
    LaunchedEffect(initialPage) { pagerState.scrollToPage(initialPage) }
    val instructionSets by viewModel.instructionSets.collectAsState()
    // partition keeps the original order. Recordings are exactly the sets whose description equals
    // the constant, so changing a set's description moves it between pages.
    val (recordings, dailySets) = instructionSets.partition { it.description == RECORDED_DESCRIPTION }
    // Kept as a State rather than unwrapped, and passed into SkillListItems so the list can read
    // the current value.
    val skills = skillViewModel.skills.collectAsState()
    // The search text and expansion flag for the skill page use remember, so they reset on a
    // configuration change.
    val skillQuery = remember { mutableStateOf("") }
    val skillExpanded = remember { mutableStateOf(false) }

    // The publish target and form fields are not cleared when the dialog closes. They keep their
    // values until something overwrites them.
    val instructionToPublish = remember { mutableStateOf<InstructionSetEntity?>(null) }
    val publishTitle = remember { mutableStateOf("") }
    val publishAuthor = remember { mutableStateOf("") }
    val publishTags = remember { mutableStateOf("") }
    val showPublishDialog = remember { mutableStateOf(false) }
    val publishStatus = viewModel.publishStatus.collectAsState()
    // Keyed on the status value. After a reset the value changes again and the effect reruns,
    // which falls into the else branch and does nothing.
    LaunchedEffect(publishStatus.value) {
        when (val status = publishStatus.value) {
            is InstructionViewModel.PublishStatus.Success -> {
                ToastUtils.show(context, "发布成功")
                // Only success closes the dialog. On error it stays open with the form intact, so
                // the user can try again.
                showPublishDialog.value = false
                viewModel.resetPublishStatus()
            }
            is InstructionViewModel.PublishStatus.Error -> {
                ToastUtils.show(context, "发布失败：${status.message}")
                viewModel.resetPublishStatus()
            }
            else -> Unit
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.tab_library)) }) },
        floatingActionButton = {
            val isSkillPage = pagerState.currentPage == 0
            ExtendedFloatingActionButton(
                onClick = if (isSkillPage) onCreateSkill else onCreateInstruction,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text(if (isSkillPage) "新建技能" else "创建指令") }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = pagerState.currentPage) { LibraryTabs(pagerState, coroutineScope) }
            // weight(1f) gives the pager whatever height is left under the tabs.
            HorizontalPager(pagerState, Modifier.weight(1f)) { page ->
                when (page) {
                    0 -> Column {
                        OutlinedTextField(
                            value = skillQuery.value,
                            onValueChange = { skillQuery.value = it },
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            label = { Text("搜索技能") },
                            singleLine = true
                        )
                        // Deleting a skill goes through deleteSkill with an empty completion
                        // callback.
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            content = SkillListItems(skills, onOpenSkill, skillViewModel, { skillViewModel.deleteSkill(it) {} }, skillQuery, skillExpanded)
                        )
                    }
                    // InstructionListItems is invoked on this LazyListScope. It gets the publish
                    // target, title, author and dialog flag, but not the tags state.
                    1 -> LibraryList(dailySets.isEmpty(), "暂无指令集，点击“创建指令”生成") {
                        InstructionListItems(dailySets, viewModel, onEditInstruction, context, instructionToPublish, publishTitle, publishAuthor, showPublishDialog)(this)
                    }
                    else -> LibraryList(recordings.isEmpty(), "暂无录制") {
                        // Recordings are addressed by index. The content type lookup and the row
                        // content are both built from recordings, so the count must match that
                        // list.
                        items(recordings.size, contentType = RecordingHistoryContentTypeLookup(RecordingHistoryNullContentType, recordings)) { index ->
                            RecordingHistoryItemContent(recordings, viewModel, onEditInstruction)(this, index)
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn over the screen while the flag is true. Dismissing it only lowers the
    // flag, so the form values stay.
    if (showPublishDialog.value) {
        // The confirm button is disabled while the status is Loading, so a second publish cannot
        // start before the first finishes.
        AlertDialog(
            onDismissRequest = { showPublishDialog.value = false },
            title = { Text("发布到社区") },
            text = { InstructionPublishColumn(instructionToPublish, publishTitle, publishAuthor, publishTags)() },
            confirmButton = {
                Button(
                    onClick = {
                        instructionToPublish.value?.let {
                            // Does nothing when no target is set. Title, author and tags are
                            // passed as the raw text entered.
                            viewModel.publishInstruction(it, publishTitle.value, publishAuthor.value, publishTags.value)
                        }
                    },
                    enabled = publishStatus.value !is InstructionViewModel.PublishStatus.Loading
                ) { PublishButtonLabel(publishStatus)(this) }
            },
            dismissButton = { TextButton(onClick = { showPublishDialog.value = false }) { Text("取消") } }
        )
    }
}

/** 指令库的一页：列表为空时显示 [emptyText]。 */
@Composable
private fun LibraryList(isEmpty: Boolean, emptyText: String, content: LazyListScope.() -> Unit) {
    // The empty text sits above the list, and the LazyColumn is still composed, so its content
    // builder runs even when there is nothing to add.
    if (isEmpty) {
        Text(emptyText, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

/** 指令集列表的各项（每项为 [InstructionListItem]），点编辑时把指令集 id 交给 [onNavigateToEdit]。 */
internal fun instructionListItems(
    list: List<InstructionSetEntity>,
    model: InstructionViewModel,
    onNavigateToEdit: (String) -> Unit,
    context: Context,
    instructionToPublish: MutableState<InstructionSetEntity?>,
    publishTitle: MutableState<String>,
    publishAuthor: MutableState<String>,
    showPublishDialog: MutableState<Boolean>,
    scope: LazyListScope
) {
    // Adds one item per set, by index. The edit callback turns the set it receives into its id
    // before navigating.
    scope.items(list.size, contentType = InstructionContentTypeAt(InstructionSetNullContentType, list)) { index ->
        InstructionListItem(
            index, list, model, { onNavigateToEdit(it.id) }, context,
            instructionToPublish, publishTitle, publishAuthor, showPublishDialog
        )
    }
}

/**
 * 指令集卡片：标题、说明，以及播放（[onPlay] 为 null 时不显示）、编辑、发布、删除按钮。
 */
@Composable
fun InstructionCard(
    instruction: InstructionSetEntity,
    viewModel: InstructionViewModel,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPublish: () -> Unit,
    onPlay: (() -> Unit)? = null
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // The title is capped at two lines, and a blank description is skipped.
            Text(instruction.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (instruction.description.isNotBlank()) {
                Text(instruction.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Play appears only when onPlay is given. The publish button's icon comes from
                // InstructionItemPublishIcon for this set.
                if (onPlay != null) IconButton(onClick = onPlay) { Icon(Icons.Default.PlayArrow, contentDescription = "播放") }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
                IconButton(onClick = onPublish) { InstructionItemPublishIcon(instruction)() }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
            }
        }
    }
}

/** 录制历史的一项：标题、录制时间和屏幕尺寸；点击进入录制编辑器。 */
@Composable
fun RecordingHistoryCard(
    instruction: InstructionSetEntity,
    viewModel: InstructionViewModel,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The whole card opens the editor, while delete is its own icon button with a separate
    // callback.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(instruction.title, style = MaterialTheme.typography.titleMedium)
                // createdAt is treated as epoch milliseconds and formatted in the default locale
                // and time zone. A new formatter is created on each recomposition.
                Text(
                    "${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(instruction.createdAt))} · ${instruction.deviceInfo}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
    }
}
