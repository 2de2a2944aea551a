/*
 * Draws the old-UI main screen and picks which single view fills it: a recording editor, the
 * instruction creator, the skill editor, the on-device model test, or the tabbed scaffold.
 * Remembered state chooses the view, checked in that order, so a pending recording edit hides
 * everything else. Recording results reach that state in two ways: a completed-recording broadcast
 * and a resume check through consumeRecordingResult. Both write the same recordingResultToEdit,
 * currentTab and libraryTabIndex holders. Lifecycle observers also toggle the floating assistant's
 * task list, and the back key closes whichever secondary view is open.
 */
package com.fenmerel.screenpal_android

import android.content.IntentFilter
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.ui.screen.CommunityScreen
import com.fenmerel.screenpal_android.ui.screen.InstructionCreationScreen
import com.fenmerel.screenpal_android.ui.screen.RecordingEditScreen
import com.fenmerel.screenpal_android.ui.screen.RecordingSkillEditRoute
import com.fenmerel.screenpal_android.ui.screen.TaskDetailScreen
import com.fenmerel.screenpal_android.ui.screen.TaskListScreen
import com.fenmerel.screenpal_android.ui.screen.UserSkillEditScreen
import com.fenmerel.screenpal_android.ui.screen.libraryContent
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.ui_v2.screen.V2OnDeviceModelTestRoute
import com.fenmerel.screenpal_android.ui_v2.screen.V2SettingsRoute
import kotlinx.coroutines.launch

/**
 * 旧版主界面（MainActivity 以 [MainActivity.EXTRA_OLD_UI] 启动时显示）：底部四个标签——首页（任务列表与详情，
 * 可保存为指令集）、指令库、AI 模型（社区指令广场）和设置。普通录制完成后打开录制编辑器，保存为指令集；
 * 指令库里的指令集也在录制编辑器中编辑。
 */
@Composable
internal fun MainScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The cast throws unless the running Application is a ScreenPalApplication. The agent runtime
    // read below is the app-wide one, so its state lives on after this screen leaves.
    val app = context.applicationContext as ScreenPalApplication
    val instructionViewModel: InstructionViewModel = viewModel()
    val skillViewModel: UserSkillViewModel = viewModel()
    val settingsViewModel: SettingsViewModel = viewModel()
    val agentUiState by app.agentRuntime.uiState.collectAsState()

    // Bottom-bar index: 0 is home, 1 the library and 2 the community, and any other value shows
    // settings, matching the switch below.
    val currentTab = remember { mutableIntStateOf(0) }
    val libraryTabIndex = remember { mutableIntStateOf(0) }
    // Kept as a MutableState object rather than a delegated var, because the broadcast receiver
    // and consumeRecordingResult write it from outside this composable.
    val recordingResultToEdit = remember { mutableStateOf<RecordingResult?>(null) }
    // The saved set being edited in the recording editor; null while editing a new recording.
    var editingInstructionSet by remember { mutableStateOf<InstructionSetEntity?>(null) }
    var selectedTask by remember { mutableStateOf<Task?>(null) }
    var showInstructionCreation by remember { mutableStateOf(false) }
    // The skill open in the skill editor: "" for a new skill, null when the editor is closed.
    var openedSkillId by remember { mutableStateOf<String?>(null) }
    var showOnDeviceTest by remember { mutableStateOf(false) }

    // Keyed on context, so the receiver is registered once per context. The returned dispose
    // result runs when the screen leaves composition or the context changes.
    DisposableEffect(context) {
        val receiver = RecordingCompletedReceiver(recordingResultToEdit, currentTab, libraryTabIndex)
        Log.d("MainActivity", "Registering recording completed broadcast receiver")
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(RecordingService.ACTION_RECORDING_COMPLETED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        UnregisterReceiverOnDispose(context, receiver)
    }
    DisposableEffect(lifecycleOwner) {
        // A recording that ended while this screen was away is picked up on return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                consumeRecordingResult(recordingResultToEdit, currentTab, libraryTabIndex, "onResume")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    DisposableEffect(lifecycleOwner) {
        // While the app is in the background the floating task list keeps the last task's steps in view.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) FloatingAssistantService.setTaskListVisible(true)
            // ON_START hides the list again, so it shows only from ON_STOP until the screen next
            // starts.
            if (event == Lifecycle.Event.ON_START) FloatingAssistantService.setTaskListVisible(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverAndHideTaskList(lifecycleOwner, observer)
    }
    // Enabled only while the task detail, instruction creator, skill editor or on-device test is
    // open. A press clears all four flags at once, not just the topmost one.
    BackHandler(enabled = selectedTask != null || showInstructionCreation || openedSkillId != null || showOnDeviceTest) {
        selectedTask = null
        showInstructionCreation = false
        openedSkillId = null
        showOnDeviceTest = false
    }

    // Copied into locals so the when branches can smart-cast; neither a state's value nor a
    // delegated var can be smart-cast directly.
    val recordingResult = recordingResultToEdit.value
    val task = selectedTask
    // Order matters: a pending recording result wins over every other view. A recording that
    // completes while the skill editor is open therefore replaces the editor until the recording
    // is saved or closed.
    when {
        // editingInstructionSet decides whether this edits a fresh recording or an existing set:
        // its title seeds initialTitle and its id goes to the save.
        recordingResult != null -> RecordingEditScreen(
            recordingResult = recordingResult,
            onBack = {
                recordingResultToEdit.value = null
                editingInstructionSet = null
            },
            onSave = { title, edited ->
                scope.launch {
                    // An empty id is passed when no saved set is being edited. Both states are
                    // cleared only after the suspend save returns, so the editor stays on screen
                    // until then.
                    saveRecordingFromResult(instructionViewModel, editingInstructionSet?.id ?: "", title, edited, context)
                    recordingResultToEdit.value = null
                    editingInstructionSet = null
                }
            },
            initialTitle = editingInstructionSet?.title ?: ""
        )
        showInstructionCreation -> InstructionCreationScreen(
            viewModel = instructionViewModel,
            settingsViewModel = settingsViewModel,
            onBack = { showInstructionCreation = false }
        )
        openedSkillId != null -> {
            // The skill editor and its instruction-set editor, as the V2 routes have them.
            val skillId = openedSkillId?.ifEmpty { null }
            // Remembered inside this branch, so closing the editor drops the controller and each
            // opening starts again at user_skill/edit.
            val skillNavController = rememberNavController()
            NavHost(skillNavController, startDestination = "user_skill/edit") {
                composable("user_skill/edit") {
                    UserSkillEditScreen(
                        skillId = skillId,
                        viewModel = skillViewModel,
                        onNavigateBack = { openedSkillId = null },
                        onNavigateToInstructionSetEdit = { skillNavController.navigate("instructionSetEdit") }
                    )
                }
                composable("instructionSetEdit") {
                    RecordingSkillEditRoute(skillViewModel, skillId ?: "new_skill_pending", skillNavController)
                }
            }
        }
        showOnDeviceTest -> V2OnDeviceModelTestRoute(onBack = { showOnDeviceTest = false })
        else -> Scaffold(bottomBar = { NavigationBar { MainNavigationBarItems(currentTab) } }) { padding ->
            Box(Modifier.padding(padding)) {
                // Tabs 0 to 2 are fixed; every other index shows the settings route, whose back
                // action returns to tab 0.
                when (currentTab.intValue) {
                    // Home shows either the list or the selected task's detail inside the
                    // scaffold, so the bottom bar stays visible on both.
                    0 -> if (task == null) {
                        TaskListScreen(
                            title = stringResource(R.string.tab_home),
                            onTaskClick = { selectedTask = it },
                            isRunning = agentUiState.isLoading,
                            progressMessage = agentUiState.progressMessage,
                            onStopTask = { app.agentRuntime.stopTask() }
                        )
                    } else {
                        // The save runs in the composable's scope, so leaving MainScreen cancels a
                        // save still in progress.
                        TaskDetailScreen(
                            task = task,
                            onBack = { selectedTask = null },
                            onSaveAsInstruction = { scope.launch { saveTaskAsInstruction(instructionViewModel, task, context) } }
                        )
                    }
                    1 -> libraryContent(
                        instructionViewModel,
                        skillViewModel,
                        libraryTabIndex.intValue,
                        onEditInstruction = { id ->
                            scope.launch {
                                // A set whose recording cannot be loaded is silently ignored.
                                // Otherwise the set entity is assigned before the result, so the
                                // editor reads the set's title as soon as it appears.
                                val result = instructionViewModel.loadRecordingResult(id) ?: return@launch
                                // Looked up in the view model's loaded list. A set missing from
                                // that list leaves editingInstructionSet null, so the editor opens
                                // with an empty title and saves under an empty id.
                                editingInstructionSet = instructionViewModel.instructionSets.value.find { it.id == id }
                                recordingResultToEdit.value = result
                            }
                        },
                        onCreateInstruction = { showInstructionCreation = true },
                        onOpenSkill = { openedSkillId = it },
                        onCreateSkill = { openedSkillId = "" }
                    )
                    2 -> CommunityScreen()
                    else -> V2SettingsRoute(
                        onBack = { currentTab.intValue = 0 },
                        onOpenOnDeviceTest = { showOnDeviceTest = true }
                    )
                }
            }
        }
    }
}
