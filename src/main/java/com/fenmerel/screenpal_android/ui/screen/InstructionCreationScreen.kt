/*
 * Builds a screen where the user describes a task, picks screenshots, asks the view model to
 * generate steps, edits them, then rehearses and saves the result as an instruction. The
 * description, picked URIs, rehearsal task id and draft id live in remembered state in
 * InstructionCreationScreen and are handed to the body as state holders, so child UI and helpers
 * can read and write the same values. Generation goes through generateFromScreenshots, and
 * rehearsal through startRehearsal, which saves a draft and starts FloatingAssistantService. A
 * LaunchedEffect watching the agent runtime's loading flag records the rehearsal task and later
 * opens a save dialog. From that dialog, saveInstructionPlan saves the final instruction and
 * removes the draft.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsViewModel
import com.fenmerel.screenpal_android.util.OperationGuard
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Selects which body content is shown; the screen starts in SCREENSHOT mode.
 */
enum class CreationMode { SCREENSHOT, RECORDING }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InstructionCreationScreen(
    viewModel: InstructionViewModel,
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit,
    onRecordingResult: (RecordingResult) -> Unit = {}
) {
    // Kept as a MutableState object rather than a delegated var, because the body receives the
    // holder itself and switches on its current value.
    val mode = remember { mutableStateOf(CreationMode.SCREENSHOT) }
    // Start with empty description
    val descriptionState = remember { mutableStateOf("") }
    // The delegated var and the holder passed to the body share one state, so edits made on either
    // side are seen by both.
    var description by descriptionState
    val urisState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var uris by urisState
    
    val generatedSteps = viewModel.generatedSteps.collectAsState()
    val isGenerating = viewModel.isGenerating.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new OperationGuard is built only when the context instance changes.
    val guard = remember(context) { OperationGuard(context) }

    // Screenshot Launcher
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        // The picker returns an empty list when the user cancels, and this check leaves the
        // current selection untouched in that case.
        if (it.isNotEmpty()) {
            // New picks are appended and duplicates are dropped, keeping first occurrences in
            // order; for example [a, b] plus picked [b, c] becomes [a, b, c].
            uris = (uris + it).distinct()
        }
    }

    // Settings State for API Key
    val settingsUiState = settingsViewModel.uiState.collectAsState()

    // Rehearsal State
    val rehearsalTaskIdState = remember { mutableStateOf<String?>(null) }
    // Set when an agent run starts loading, and read back when the run stops to decide whether to
    // offer saving.
    var rehearsalTaskId by rehearsalTaskIdState
    // Track the "Draft" instruction ID if saved immediately before rehearsal
    val draftInstructionIdState = remember { mutableStateOf<String?>(null) }
    // Holds the id that startRehearsal gets back from saveInstruction, so the draft can be deleted
    // once the final version is saved.
    var draftInstructionId by draftInstructionIdState
    
    // The cast throws if the application class is not ScreenPalApplication; it gives access to
    // agentRuntime and taskRepository.
    val application = context.applicationContext as ScreenPalApplication
    val agentUiState by application.agentRuntime.uiState.collectAsState()
    
    var showSaveDialog by remember { mutableStateOf(false) }

    // Runs on first composition and again on each change of isLoading, so it sees a start
    // transition (true) and a stop transition (false) in turn.
    LaunchedEffect(agentUiState.isLoading) {
        if (agentUiState.isLoading) {
            // Started
            // Capture task ID if loading started (assuming new task)
            val tasks = application.taskRepository.tasks.value
            // The first entry of the repository's current task list is taken as the rehearsal
            // task; with an empty list the previous id is kept.
            if (tasks.isNotEmpty()) {
                rehearsalTaskId = tasks.first().id // Capture active rehearsal task
            }
        } else {
            // Stopped
            if (rehearsalTaskId != null && agentUiState.taskCompletedMessage != null) {
                // The dialog opens only when a task id was captured and the runtime reported a
                // completion message; a run that stops without that message shows nothing.
                showSaveDialog = true
            }
        }
    }
    
    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            confirmButton = {
                Button(onClick = {
                    saveInstructionPlan(
                        scope, viewModel, application, context, onBack,
                        { rehearsalTaskId }, description,
                        { draftInstructionId }
                    )
                    showSaveDialog = false
                }) {
                    Text("保存")
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("预演完成") },
            text = { Text("是否保存预演生成的指令？") },
            shape = RoundedCornerShape(16.dp)
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("创建指令") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        // The body switches between screenshot and recording mode and reads every state holder
        // when it runs.
        InstructionCreationScreenBody(
            launcher, viewModel, context, scope, application, onBack, settingsUiState, guard, mode,
            descriptionState, urisState, generatedSteps, isGenerating, rehearsalTaskIdState, draftInstructionIdState
        )(padding)
    }
}

/**
 * Stateless screenshot-mode UI: every value comes in as a parameter, and every change goes out
 * through callbacks or direct view model calls for step edits.
 */
@Composable
fun ScreenshotModeContent(
    description: String,
    onDescriptionChange: (String) -> Unit,
    uris: List<Uri>,
    onUrisChange: (List<Uri>) -> Unit,
    launcher: ActivityResultLauncher<PickVisualMediaRequest>,
    steps: List<InstructionStepEntity>,
    isGenerating: Boolean,
    viewModel: InstructionViewModel,
    settings: SettingsUiState,
    draftInstructionId: String?,
    context: Context,
    scope: CoroutineScope,
    onSaveDraft: () -> Unit,
    onGenerate: () -> Unit,
    onRehearse: () -> Unit
) {
    Column {
        // Step 1: Description
        OutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("任务描述") }
        )
        Spacer(Modifier.height(8.dp))

        // Step 2: Upload Screenshots
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Requests images only; the results arrive in the launcher callback in
            // InstructionCreationScreen, which merges them into the URI list.
            Button(onClick = { 
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) 
            }) { Text("选择截图") }
            Spacer(Modifier.width(8.dp))
            Text("${uris.size} 张已选")
        }

        // Show selected images
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(uris) { uri ->
                Box {
                    AsyncImage(
                        model = uri,
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        contentScale = ContentScale.Crop
                    )
                    // Removal filters by equality, so a URI that appears more than once would be
                    // removed in every position; the merge step's distinct() keeps the list free
                    // of repeats.
                    IconButton(onClick = { 
                        onUrisChange(uris.filter { it != uri }) 
                    }, modifier = Modifier.align(Alignment.TopEnd)) {
                        Icon(Icons.Default.Close, "Remove", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        
        // Generate Button
        Button(
            onClick = onGenerate,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isGenerating
        ) {
            // While generating, the button is disabled and shows a spinner, so repeated taps
            // cannot start a second generation.
            if (isGenerating) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(8.dp))
                Text("AI 生成中...")
            } else {
                Text("生成规划")
            }
        }
        
        Spacer(Modifier.height(16.dp))
        
        // Generated Steps List
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(steps) { step ->
                com.fenmerel.screenpal_android.ui.screen.components.StepCard(
                    step = step,
                    index = steps.indexOf(step),
                    onDelete = { viewModel.deleteStep(step.id) },
                    onCompleteEdit = { desc, idx, coords ->
                        viewModel.updateStepDescription(step.id, desc)
                        viewModel.updateStepIndex(step.id, idx)
                        viewModel.updateStepCoordinates(step.id, coords)
                    }
                )
            }
        }
        
        // Rehearsal is offered only once there is at least one generated step.
        if (steps.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onRehearse,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("预演")
                }
                // The save button appears only after a rehearsal has stored a draft id.
                if (draftInstructionId != null) {
                    OutlinedButton(
                        onClick = onSaveDraft,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("保存")
                    }
                }
            }
        }
    }
}

/**
 * Stateless recording-mode content; its only behaviour is to call onStart when the button is
 * tapped.
 */
@Composable
fun RecordingModeContent(onStart: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.FiberManualRecord,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "屏幕录制模式",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "点击开始后将显示录制控制悬浮窗\n您可以在悬浮窗中控制录制的开始和停止\n切换到其他应用执行操作时会自动捕获",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
        ) {
            Text("开始录制")
        }
        Spacer(Modifier.height(16.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer
            )
        ) {
            Text("录制提示")
        }
    }
}

/**
 * Checks the inputs in a fixed order and stops at the first failure, showing one toast. For
 * example, a blank description with no URIs shows only the description prompt.
 */
internal fun generateFromScreenshots(
    context: Context,
    viewModel: InstructionViewModel,
    description: String,
    uris: List<Uri>,
    settingsUiState: SettingsUiState
) {
    // isBlank also rejects text made only of whitespace.
    if (description.isBlank()) {
        ToastUtils.show(context, "请输入任务描述", Toast.LENGTH_SHORT)
        return
    }
    if (uris.isEmpty()) {
        ToastUtils.show(context, "请上传截图", Toast.LENGTH_SHORT)
        return
    }
    // The API key comes from the settings UI state passed in, so a key entered elsewhere shows up
    // here only once that state has updated.
    if (settingsUiState.apiKey.isBlank()) {
        ToastUtils.show(context, "请先在设置中配置 API Key", Toast.LENGTH_SHORT)
        return
    }
    // Generation itself runs in the view model, which also drives the isGenerating and
    // generatedSteps flows that this screen collects.
    viewModel.generateFromScreenshots(
        context,
        description,
        uris,
        settingsUiState.apiKey,
        "https://dashscope.aliyuncs.com/compatible-mode/v1"
    )
}

/**
 * The draft must be saved before the service starts, because the service receives the instruction
 * by its id.
 */
internal fun startRehearsal(
    scope: CoroutineScope,
    viewModel: InstructionViewModel,
    context: Context,
    description: String,
    setDraftId: (String?) -> Unit
) {
    scope.launch {
        // Save as Draft first, then Execute in Preview Mode
        
        // Save draft (Generated but unverified)
        val instructionId = viewModel.saveInstruction(description, "AI Generated Draft", true)
        // Storing the id lets saveInstructionPlan delete this draft later, and it makes the save
        // button appear in ScreenshotModeContent.
        setDraftId(instructionId)
        
        // Execute in Preview Mode
        val intent = Intent(context, FloatingAssistantService::class.java)
        // The action string and extras form the request that FloatingAssistantService reads;
        // IS_PREVIEW set to true marks this run as a rehearsal.
        intent.action = "ACTION_RUN_INSTRUCTION"
        intent.putExtra("INSTRUCTION_ID", instructionId)
        intent.putExtra("IS_PREVIEW", true) // Pass preview flag
        // Starts the service as a foreground service.
        context.startForegroundService(intent)
        
        ToastUtils.show(context, "开始预演...", Toast.LENGTH_SHORT)
    }
}

/**
 * Saves one of two results and then leaves the screen through onBack. With a captured rehearsal
 * task, steps are rebuilt from that task's history; without one, the generated plan is saved as it
 * is.
 */
internal fun saveInstructionPlan(
    scope: CoroutineScope,
    viewModel: InstructionViewModel,
    application: ScreenPalApplication,
    context: Context,
    onBack: () -> Unit,
    getRehearsalTaskId: () -> String?,
    description: String,
    getDraftId: () -> String?
) {
    scope.launch {
        // Without a recorded rehearsal task, only the generated plan is saved, and it replaces the
        // draft made by a rehearsal that never ran.
        val taskId = getRehearsalTaskId()
        if (taskId == null) {
            // No rehearsal task captured: save as generated plan only
             viewModel.saveInstruction(description, "AI Generated Plan (Not Rehearsed)", false)
             // Any draft from an earlier startRehearsal call is deleted, so only the plan saved
             // just above remains.
             getDraftId()?.let { draftId -> viewModel.deleteInstructionSet(draftId) }
             ToastUtils.show(context, "已保存规划（建议先预演以生成精确指令）", Toast.LENGTH_SHORT)
             onBack()
             // Returns from the coroutine only, so the history-based save below is skipped.
             return@launch
        }

        // Generate instructions from rehearsal history
        viewModel.saveInstructionFromHistory(taskId, description, "Generated from rehearsal history", application.taskRepository)

        // Drop the draft saved before rehearsal to avoid duplicates
        getDraftId()?.let { draftId ->
            viewModel.deleteInstructionSet(draftId)
        }

        // The toast and navigation come after the save and delete calls in this coroutine have
        // returned.
        ToastUtils.show(context, "已保存预演生成的详细指令", Toast.LENGTH_SHORT)
        onBack()
    }
}
