/*
 * Builds the skill edit screen from remembered state objects that are passed by reference to the
 * bottom bar and list items, so they all read and write the same values. Form fields use
 * rememberSaveable, with JSON savers for the set list and the app-name map, so they survive a trip
 * to the key set editor. The saveable loaded flag stops the first-load effect from overwriting
 * them on return. Results come back through the view model's lastSavedInstructionSet and through a
 * receiver for finished recordings. Cloud actions appear only once the skill is present in the
 * view model's skills list.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.content.IntentFilter
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.model.InstructionStep
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.ui.component.ImportRecordingDialog
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityCenterViewModel
import com.fenmerel.screenpal_android.util.OperationGuard
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.launch

/** 新建技能时按键集编辑页使用的占位技能 id。 */
private const val NEW_SKILL_PENDING = "new_skill_pending"

/**
 * 技能编辑页：名称、描述、指令（@ 引用按键集）、目标应用与按键集（录制、导入录制、编辑、删除），
 * 保存；已保存的技能还可分享、提交审核、同步审核状态、删除云端技能与删除技能。
 * 表单状态可保存，跳到按键集编辑页再返回时不会丢失。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UserSkillEditScreen(
    skillId: String?,
    viewModel: UserSkillViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToInstructionSetEdit: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    val operationGuard = remember { OperationGuard(context) }
    // Gson cannot recover a generic element type from a plain class, so the list saver takes an
    // anonymous TypeToken that captures List<SkillInstructionSet>.
    val setsSaver = remember { jsonSaver<List<SkillInstructionSet>>(gson, object : TypeToken<List<SkillInstructionSet>>() {}) }
    val appNameSaver = remember { jsonSaver<Map<String, String>>(gson, AppNameMapTypeToken()) }

    val name = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }
    // TextFieldValue needs its own Saver, which keeps both the text and the selection.
    val instructionValue = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    val targetAppsInput = rememberSaveable { mutableStateOf("") }
    val packageToAppNameMap = rememberSaveable(stateSaver = appNameSaver) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val skillInstructionSets = rememberSaveable(stateSaver = setsSaver) { mutableStateOf<List<SkillInstructionSet>>(emptyList()) }
    val hasAttemptedSave = rememberSaveable { mutableStateOf(false) }
    // For a new skill, loaded starts true, so the load effect never fills the form. For an
    // existing skill it becomes true after the first load and, being saveable, stays true on
    // return, so the user's edits are kept.
    val loaded = rememberSaveable { mutableStateOf(skillId == null) }
    // isLoading uses plain remember: after recreation it starts true again for an existing skill
    // until the load effect runs and clears it.
    val isLoading = remember { mutableStateOf(skillId != null) }
    val existingSkill = remember { mutableStateOf<UserSkillEntity?>(null) }
    val isInstructionPreview = rememberSaveable { mutableStateOf(false) }
    val mentionMenuExpanded = remember { mutableStateOf(false) }
    val activeMentionAtIndex = remember { mutableStateOf<Int?>(null) }
    val showImportDialog = remember { mutableStateOf(false) }
    val availableRecordings = remember { mutableStateOf<List<Pair<InstructionSetEntity, List<InstructionStepEntity>>>>(emptyList()) }
    // Starts as an empty list, so anything that reads it before the flow emits sees no sets.
    val allInstructionSets = viewModel.allInstructionSets.collectAsState(initial = emptyList())
    val skills by viewModel.skills.collectAsState()
    val lastSaved by viewModel.lastSavedInstructionSet.collectAsState()
    // Only the first element of each BUILTIN_TOOLS pair is kept, as the tool name list.
    val allTools = remember { V2AbilityCenterViewModel.BUILTIN_TOOLS.map { it.first } }

    // 首次进入时载入已有技能；之后（如从按键集编辑页返回）只刷新实体，保留表单
    LaunchedEffect(skillId) {
        if (skillId == null) return@LaunchedEffect
        // The effect suspends here and is restarted whenever skillId changes.
        val skill = viewModel.getSkillById(skillId)
        // existingSkill is updated even when loaded is already true, so the entity stays current
        // after returning without touching the form.
        existingSkill.value = skill
        if (skill != null && !loaded.value) {
            name.value = skill.name
            description.value = skill.description
            instructionValue.value = TextFieldValue(skill.instruction)
            // targetApps2 is used when it is not blank, otherwise targetApps. Bad JSON or a null
            // result becomes an empty map. Example: {"com.a":"A"} gives the input text "com.a" and
            // the map com.a→A.
            val savedMap = runCatching {
                gson.fromJson<Map<String, String>>(skill.targetApps2.ifBlank { skill.targetApps }, SavedMapTypeToken().type)
            }.getOrNull().orEmpty()
            // Keys are joined one per line, so the input field holds package names, not labels.
            targetAppsInput.value = savedMap.keys.joinToString("\n")
            packageToAppNameMap.value = savedMap
            skillInstructionSets.value = viewModel.parseInstructionSets(skill.instructionSets)
            // Only entries whose label is blank or equal to the package are passed on, and "*" is
            // skipped. Example: {"*":"", "com.a":"com.a", "com.b":"B"} passes only com.a.
            loadMissingAppNames(context, savedMap.filter { (pkg, label) -> pkg != "*" && (label.isBlank() || label == pkg) }.keys.toList(), packageToAppNameMap)
        }
        // Both flags are set even when the skill is null, so a missing skill ends on an empty form
        // instead of staying on the loading text.
        loaded.value = true
        isLoading.value = false
    }

    // 按键集编辑页保存成功后，把结果并入本页的按键集列表
    LaunchedEffect(lastSaved) {
        // A null value ends the effect before destructuring.
        val (savedFor, set) = lastSaved ?: return@LaunchedEffect
        // A new skill uses NEW_SKILL_PENDING, the same id given to the receiver below. Results
        // saved for any other skill are neither merged nor cleared.
        if (savedFor == (skillId ?: NEW_SKILL_PENDING)) {
            val sets = skillInstructionSets.value
            // A set with the same id is replaced in place; otherwise the set is appended. Example:
            // [a, b] with a saved b' gives [a, b'], and a saved c gives [a, b, c].
            skillInstructionSets.value =
                if (sets.any { it.id == set.id }) sets.map { if (it.id == set.id) set else it } else sets + set
            // Clearing marks the result as used, so a later composition of this screen does not
            // merge it a second time.
            viewModel.clearLastSavedInstructionSet()
        }
    }

    // 录制完成广播：来自技能编辑器的录制转到按键集编辑页
    DisposableEffect(skillId) {
        // A new receiver is created for each skillId. It is registered as not exported, so other
        // apps cannot send it this broadcast.
        val receiver = SkillRecordingCompletedReceiver(viewModel, skillId ?: NEW_SKILL_PENDING, onNavigateToInstructionSetEdit)
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(RecordingService.ACTION_RECORDING_COMPLETED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The effect returns this disposable, which gets the same context and receiver; it is
        // disposed when skillId changes or the screen leaves composition.
        SkillReceiverDisposable(context, receiver)
    }

    // The description is optional; the name, the instruction text and the target app text must
    // each be non-blank.
    val isFormValid = name.value.isNotBlank() && instructionValue.value.text.isNotBlank() && targetAppsInput.value.isNotBlank()
    // Field errors appear only after hasAttemptedSave becomes true, so a fresh form is not marked
    // red.
    val showErrors = hasAttemptedSave.value

    if (showImportDialog.value) {
        // A picked recording is copied step by step into a new set and added to the list. It is
        // written through upsertInstructionSetToSkill only when skillId exists; for a new skill it
        // stays in form state.
        ImportRecordingDialog(
            recordings = availableRecordings.value,
            onSelect = { setEntity, steps ->
                showImportDialog.value = false
                val imported = SkillInstructionSet(
                    name = setEntity.title,
                    description = context.getString(R.string.imported_instruction_set_description),
                    steps = steps.map { InstructionStep(it.stepOrder, it.type, it.params, it.description, it.delayMs) }
                )
                skillInstructionSets.value = skillInstructionSets.value + imported
                skillId?.let { id -> scope.launch { viewModel.upsertInstructionSetToSkill(id, imported) } }
                ToastUtils.show(context, context.getString(R.string.imported_steps_message, steps.size), Toast.LENGTH_SHORT)
            },
            onDismiss = { showImportDialog.value = false }
        )
    }

    Scaffold(
        topBar = {
            V2ScreenTopBar(
                title = stringResource(if (skillId == null) R.string.skill_create_title else R.string.skill_edit_title),
                onBack = onNavigateBack
            )
        },
        bottomBar = {
            UserSkillEditBottomBar(
                isLoading = isLoading,
                onBack = onNavigateBack,
                isFormValid = isFormValid,
                context = context,
                targetAppsInput = targetAppsInput,
                packageToAppNameMap = packageToAppNameMap,
                gson = gson,
                viewModel = viewModel,
                skillInstructionSets = skillInstructionSets,
                skillId = skillId,
                name = name,
                description = description,
                instructionValue = instructionValue,
                allTools = allTools,
                hasAttemptedSave = hasAttemptedSave,
                existingSkill = existingSkill
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (isLoading.value) {
            // Returning from the content lambda leaves the form out while loading; the bottom bar
            // hides itself on the same flag.
            Text("加载中...", modifier = Modifier.padding(padding).padding(24.dp))
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.skill_name_label)) },
                    placeholder = { Text(stringResource(R.string.skill_name_placeholder)) },
                    isError = showErrors && name.value.isBlank(),
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp)
                )
            }
            item {
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.skill_description_label)) },
                    placeholder = { Text(stringResource(R.string.skill_description_placeholder)) },
                    minLines = 2,
                    shape = RoundedCornerShape(18.dp)
                )
            }
            // The item gets the shared state objects, so its edits reach the bottom bar.
            // instructionTitles is rebuilt from the set names on each recomposition.
            item {
                with(
                    UserSkillEditInstructionItem(
                        instructionTitles = skillInstructionSets.value.map { it.name },
                        isInstructionPreview = isInstructionPreview,
                        instructionValue = instructionValue,
                        mentionMenuExpanded = mentionMenuExpanded,
                        showErrors = showErrors,
                        activeMentionAtIndex = activeMentionAtIndex,
                    )
                ) { invoke() }
            }
            item {
                TargetAppsItemContent(targetAppsInput, packageToAppNameMap, showErrors)
            }
            item {
                with(
                    SkillItemContent(
                        coroutineScope = scope,
                        operationGuard = operationGuard,
                        context = context,
                        viewModel = viewModel,
                        onNavigateToInstructionSetEdit = onNavigateToInstructionSetEdit,
                        skillInstructionSets = skillInstructionSets,
                        skillId = skillId,
                    )
                ) { invoke() }
            }
            // The recording load finishes before the dialog flag is set, so the dialog opens with
            // its list already filled.
            item {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            loadAvailableRecordings(allInstructionSets, viewModel, availableRecordings)
                            showImportDialog.value = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)
                ) { Text(stringResource(R.string.import_from_recording)) }
            }
            // The status comes from the view model's skills list, not from existingSkill, so this
            // section waits until the skill appears in that list and then follows its flow.
            val saved = skills.firstOrNull { it.id == skillId }
            if (skillId != null && saved != null) {
                item {
                    // onChanged reloads existingSkill in a coroutine; onDeleted leaves the screen.
                    SkillCloudActions(
                        context = context,
                        skillId = skillId,
                        remoteId = saved.remoteId,
                        isPublished = saved.isPublished,
                        version = saved.version,
                        reviewStatus = saved.reviewStatus,
                        reviewMessage = saved.reviewMessage,
                        viewModel = viewModel,
                        onChanged = { scope.launch { existingSkill.value = viewModel.getSkillById(skillId) } },
                        onDeleted = onNavigateBack
                    )
                }
            }
        }
    }
}

/**
 * 已保存技能的发布与分享：状态说明，分享、提交审核、同步审核状态、删除云端技能、删除技能。
 * 会改动数据库中技能的操作完成后调用 onChanged，让编辑页的实体跟上（保存时不会覆盖审核信息）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SkillCloudActions(
    context: Context,
    skillId: String,
    remoteId: String?,
    isPublished: Boolean,
    version: Int,
    reviewStatus: String?,
    reviewMessage: String?,
    viewModel: UserSkillViewModel,
    onChanged: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Review states take priority over publication, so a PENDING or REJECTED skill shows that
    // state even when published. Example: REJECTED with a null message shows nothing after the
    // colon.
    val status = when {
        reviewStatus == "PENDING" -> "审核中"
        reviewStatus == "REJECTED" -> "审核未通过：${reviewMessage.orEmpty()}"
        isPublished && remoteId != null -> "已发布（版本 $version）"
        else -> "未发布"
    }
    val toast = { text: String -> ToastUtils.show(context, text, Toast.LENGTH_SHORT) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("发布与分享", style = MaterialTheme.typography.labelLarge)
        Text("状态：$status", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { viewModel.shareSkill(skillId) }) { Text("分享") }
            // Submitting is disabled while review is PENDING. On success it shows a toast and
            // calls onChanged; on failure it shows the returned message.
            OutlinedButton(
                onClick = {
                    viewModel.submitForReview(skillId, { toast("已提交审核"); onChanged() }, { toast(it) })
                },
                enabled = reviewStatus != "PENDING"
            ) { Text("提交审核") }
            // A null error means success and shows the default text; onChanged runs in both cases.
            // Unlike the other calls, this one takes no skillId.
            OutlinedButton(onClick = {
                viewModel.syncReviewStatus { error -> toast(error ?: "审核状态已同步"); onChanged() }
            }) { Text("同步审核状态") }
            // Cloud delete appears only for a published skill with a remoteId, the same pair that
            // produces the published status.
            if (remoteId != null && isPublished) {
                OutlinedButton(onClick = {
                    viewModel.deleteCloudSkill(remoteId, { toast("云端技能已删除"); onChanged() }, { toast(it) })
                }) { Text("删除云端技能") }
            }
            // After the local delete this shows a toast and leaves through onDeleted, not
            // onChanged.
            OutlinedButton(onClick = { viewModel.deleteSkill(skillId) { toast("技能已删除"); onDeleted() } }) { Text("删除技能") }
        }
    }
}

/** 「预览 / 编辑」切换按钮的文字。 */
@Composable
internal fun InstructionPreviewButtonLabel(isPreview: MutableState<Boolean>) {
    // The label names the mode the button switches to: edit while previewing, preview otherwise.
    Text(
        if (isPreview.value) "编辑" else stringResource(R.string.preview),
        style = MaterialTheme.typography.labelMedium
    )
}

/** 指令的 Markdown 预览；空指令显示提示。 */
@Composable
internal fun InstructionPreviewContent(content: MutableState<TextFieldValue>) {
    val text = content.value.text
    // Whitespace-only text counts as empty and shows the placeholder string instead of rendering
    // Markdown.
    if (text.isBlank()) {
        Text(
            stringResource(R.string.instruction_preview_empty),
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    } else {
        dev.jeziellago.compose.markdowntext.MarkdownText(markdown = text, modifier = Modifier.padding(12.dp))
    }
}

/** 以 JSON 文本保存、恢复表单里的列表与映射。 */
private fun <T : Any> jsonSaver(gson: Gson, type: TypeToken<T>): Saver<T, String> = Saver(
    save = { gson.toJson(it) },
    restore = { gson.fromJson(it, type.type) }
)
