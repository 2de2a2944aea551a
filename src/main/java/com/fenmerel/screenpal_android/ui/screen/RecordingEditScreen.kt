/*
 * Hosts the recording editor and shows one of three bodies: the action list, a full-screen
 * preview, or live edit over a screenshot. All edits go through RecordingEditViewModel, whose
 * state, pending insert and editing id are collected here. Dialogs are drawn after the body, so
 * they appear over whichever body is active. Inserting by recording starts RecordingService and
 * waits for its completion broadcast, handled by a receiver built with the live edit rectangle,
 * rotation and window offset kept here. Saving turns the view model's edits back into a
 * RecordingResult.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentFilter
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.ui.component.EnhancedActionCard
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

/** 间隔滑杆的缩放系数限制在 1/4 到 16 倍之间 */
internal fun normalizeScaleFactor(factor: Float): Float = factor.coerceIn(0.25f, 16f)

/**
 * Unwraps ContextWrapper layers through baseContext until it finds an Activity. A context that is
 * neither gives null, and then no window flag is set.
 */
private fun Context.findActivity(): Activity? =
    this as? Activity ?: (this as? ContextWrapper)?.baseContext?.findActivity()

/**
 * 录制编辑页：时间轴、操作列表（展开、选择与批量操作、间隔、时间位置、删除、前后插入录制）、
 * 实时编辑（在截图上调整坐标）、预览与保存。保存时把编辑后的结果和名称交给 [onSave]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingEditScreen(
    recordingResult: RecordingResult,
    onBack: () -> Unit,
    onSave: (title: String, result: RecordingResult) -> Unit,
    initialTitle: String = "",
    viewModel: RecordingEditViewModel = viewModel(key = "recording_edit_${System.identityHashCode(recordingResult)}"),
) {
    // Loads the result into the view model once per recordingResult instance, not on every
    // recomposition. The default view model is keyed by the object's identity hash, so a different
    // result object gets its own view model.
    remember(recordingResult) { viewModel.load(recordingResult) }
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val view = LocalView.current
    val coroutineScope = rememberCoroutineScope()
    // The main list and live edit keep separate scroll positions, and below also separate timeline
    // zoom levels.
    val listState = rememberLazyListState()
    val liveEditListState = rememberLazyListState()
    val mainTimelineZoomScale = remember { mutableStateOf(1f) }
    val liveEditTimelineZoomScale = remember { mutableFloatStateOf(1f) }
    // One interval scale factor is shared by the main list and live edit, so a change in either
    // shows in both.
    val intervalScaleFactor = remember { mutableFloatStateOf(1f) }
    val showBatchDeleteDialog = remember { mutableStateOf(false) }
    val showBatchIntervalDialog = remember { mutableStateOf(false) }
    val showSaveBar = remember { mutableStateOf(false) }
    val showPreview = remember { mutableStateOf(false) }
    // Together with showPreview this picks the body; preview wins when both are true.
    val isLiveEditMode = remember { mutableStateOf(false) }
    // The last image rectangle reported by the live edit panel, in window coordinates. It starts
    // as Rect.Zero, which mapRecordedActionToScreen treats as unmeasured and leaves the action
    // unchanged.
    val liveEditDisplayRectInWindow = remember { mutableStateOf(Rect.Zero) }
    // Degrees, stepped by 90 through 0, 90, 180 and 270; onRotate wraps 270 to (270 + 90) % 360 =
    // 0.
    val liveEditRotation = remember { mutableIntStateOf(0) }
    // The screen position of this window's root view, needed because recorded touches are in
    // screen coordinates.
    val liveEditWindowOffset = remember { mutableStateOf(0f to 0f) }
    // The confirmed insert request is copied here, so it outlives clearing the view model's
    // pending insert and can be given to the completion receiver.
    val pendingInsertRequest = remember { mutableStateOf<InsertRequest?>(null) }
    // A non-null value opens the insert confirmation dialog.
    val requestedInsert by viewModel.pendingInsert.collectAsState()
    // A non-null id opens the parameter edit dialog for that action.
    val editingActionId by viewModel.editingActionId.collectAsState()

    // 编辑期间保持亮屏
    val window = remember(context) { context.findActivity()?.window }
    // Sets FLAG_KEEP_SCREEN_ON on the activity window. The returned object is the effect's dispose
    // handler, run when this screen leaves composition or the window changes.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }
    // 插入录制完成后把录到的操作放到请求的位置
    DisposableEffect(state.screenWidth, state.screenHeight) {
        // Keyed on the screen size only: the receiver is rebuilt, and the old one disposed, only
        // when the recorded screen size changes. Between rebuilds it holds the state object
        // captured at registration.
        val receiver = InsertCompletedReceiver(
            context, state, viewModel, coroutineScope, pendingInsertRequest, isLiveEditMode,
            liveEditDisplayRectInWindow, liveEditRotation, liveEditWindowOffset, listState, pendingInsertRequest
        )
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(RecordingService.ACTION_RECORDING_INSERT_COMPLETED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Returned as the dispose handler, run when the keys change or the screen leaves
        // composition.
        ReceiverDisposable(context, receiver)
    }
    // 实时编辑时记下窗口在屏幕上的位置，用来把录到的屏幕坐标换算到截图上
    LaunchedEffect(isLiveEditMode.value) {
        // Measured again each time live edit is entered or left. The root view's position on
        // screen is the offset between the screen coordinates of recorded touches and window
        // coordinates.
        val location = IntArray(2)
        view.rootView.getLocationOnScreen(location)
        liveEditWindowOffset.value = location[0].toFloat() to location[1].toFloat()
    }

    // Back is intercepted only in preview or live edit. It closes preview first, and closes live
    // edit only when no preview is showing; otherwise back is left to other handlers.
    BackHandler(enabled = showPreview.value || isLiveEditMode.value) {
        if (showPreview.value) showPreview.value = false else isLiveEditMode.value = false
    }

    if (showPreview.value) {
        // Falls back to 1080x2400 when the recorded size is unknown, the same default the live
        // edit panel uses.
        RecordingPreviewScreen(
            actions = state.actions.map { it.action },
            screenWidth = state.screenWidth.takeIf { it > 0 } ?: 1080,
            screenHeight = state.screenHeight.takeIf { it > 0 } ?: 2400,
            onClose = { showPreview.value = false },
        )
    } else if (isLiveEditMode.value) {
        // Live edit gets its own list state and timeline zoom, but shares the view model, interval
        // factor and rotation with this screen. Null rectangle reports are ignored, so the last
        // measured rectangle is kept.
        LiveEditScreen(
            state = state,
            viewModel = viewModel,
            coroutineScope = coroutineScope,
            listState = liveEditListState,
            rotationDegrees = liveEditRotation.intValue,
            onRotate = { liveEditRotation.intValue = (liveEditRotation.intValue + 90) % 360 },
            onDisplayRectInWindow = { rect -> if (rect != null) liveEditDisplayRectInWindow.value = rect },
            timelineZoomScale = liveEditTimelineZoomScale,
            intervalScaleFactor = intervalScaleFactor,
            onInsertRequested = { actionId, onDevice ->
                // 普通插入回到设备上录制；点选插入留在实时编辑，在截图上点选
                if (onDevice) isLiveEditMode.value = false
                viewModel.insertActionAfter(actionId)
            },
            onBack = { isLiveEditMode.value = false },
        )
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.recording_edit_title)) },
                    navigationIcon = { RecordingEditNavigationIcon(onBack) },
                    actions = {
                        TextButton(onClick = { isLiveEditMode.value = true }) { Text(stringResource(R.string.live_edit_title)) }
                        IconButton(onClick = { showPreview.value = true }) {
                            Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.preview))
                        }
                        TextButton(onClick = { showSaveBar.value = true }, enabled = state.actions.isNotEmpty()) {
                            Text(stringResource(R.string.save))
                        }
                    }
                )
            },
            bottomBar = {
                // 保存栏：填写名称后保存
                if (showSaveBar.value) {
                    // The bar is hidden before onSave runs, and the result passed on is built from
                    // the view model's current edits.
                    SaveRecordingBar(
                        initialTitle = initialTitle,
                        onDismiss = { showSaveBar.value = false },
                        onConfirm = { title ->
                            showSaveBar.value = false
                            onSave(title, viewModel.toRecordingResult())
                        }
                    )
                }
            }
        ) { padding ->
            if (state.actions.isEmpty()) {
                // Shown instead of the list when there are no actions, whether none were recorded
                // or all were deleted.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.no_recorded_actions))
                }
            } else {
                // 时间轴的下限：最后一个操作的时间，至少 1 秒
                val dynamicMinDuration = max(1000L, state.actions.last().action.timestamp)
                // dynamicMinDuration is the larger of 1000 ms and the last action's timestamp: 350
                // gives 1000, 4200 gives 4200. The call object is built and invoked in the same
                // composition.
                RecordingEditContentCall(
                    state, viewModel, listState, dynamicMinDuration, mainTimelineZoomScale, coroutineScope,
                    intervalScaleFactor, showBatchDeleteDialog, showBatchIntervalDialog,
                    Modifier.fillMaxSize().padding(padding)
                )()
            }
        }
    }

    // Confirming deletes the selected actions and closes the dialog; cancelling or dismissing does
    // not call deleteSelected.
    if (showBatchDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showBatchDeleteDialog.value = false },
            title = { Text(stringResource(R.string.batch_delete_title)) },
            text = { Text(stringResource(R.string.batch_delete_message, state.selectedCount)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteSelected()
                    showBatchDeleteDialog.value = false
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { showBatchDeleteDialog.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // The dialog closes through this lambda on cancel, or after a valid value has been applied.
    if (showBatchIntervalDialog.value) {
        BatchIntervalDialog(state.selectedCount, viewModel) { showBatchIntervalDialog.value = false }
    }
    // Shown only while the id matches an action in the list; an id with no matching action shows
    // nothing.
    editingActionId?.let { id ->
        state.actions.firstOrNull { it.id == id }?.let { ActionEditDialog(it.action.actionType, it.action.params, viewModel, id) }
    }
    // Confirming stores the request in pendingInsertRequest before clearing the view model's copy,
    // then starts RecordingService with SOURCE_INSERT and shows a toast. Cancelling or dismissing
    // only clears the request.
    requestedInsert?.let { request ->
        AlertDialog(
            onDismissRequest = { viewModel.clearPendingInsert() },
            title = { Text(stringResource(R.string.insert_operation_title)) },
            text = { Text(stringResource(R.string.insert_recording_confirm_message)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingInsertRequest.value = request
                    viewModel.clearPendingInsert()
                    RecordingService.start(context, RecordingService.SOURCE_INSERT)
                    ToastUtils.show(context, context.getString(R.string.recording_insert_started), Toast.LENGTH_SHORT)
                }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = { TextButton(onClick = { viewModel.clearPendingInsert() }) { Text(stringResource(R.string.cancel)) } }
        )
    }

}

/**
 * 编辑页主体：吸顶的时间轴、批量操作栏和操作列表；展开的操作显示完整卡片（间隔、时间位置），
 * 其余显示简洁卡片。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecordingEditContent(
    state: RecordingEditState,
    viewModel: RecordingEditViewModel,
    listState: LazyListState,
    dynamicMinDuration: Long,
    mainTimelineZoomScale: MutableState<Float>,
    coroutineScope: CoroutineScope,
    intervalScaleFactor: MutableFloatState,
    showBatchDeleteDialog: MutableState<Boolean>,
    showBatchIntervalDialog: MutableState<Boolean>,
    modifier: Modifier,
) {
    val actions = state.actions
    LazyColumn(state = listState, modifier = modifier) {
        // The header stays pinned while the list scrolls, and it is given listState and
        // coroutineScope along with the timeline values.
        stickyHeader {
            StickyHeaderContent(state, dynamicMinDuration, mainTimelineZoomScale, viewModel, coroutineScope, listState).run { invoke() }
        }
        // The batch bar is the first ordinary item, so it scrolls away with the list.
        item {
            BatchOperationItemContent(state, viewModel, showBatchDeleteDialog, showBatchIntervalDialog).run { invoke() }
        }
        // Items are keyed by action id, so row state follows an action when others are inserted,
        // moved or removed. Ids must be unique, because lazy lists reject duplicate keys.
        items(actions.size, key = ItemKeyFunction({ _, action -> action.id }, actions), contentType = ItemContentTypeFunction(actions)) { index ->
            val action = actions[index]
            // Expanded actions get the full card with interval and time position controls; the
            // rest use the compact item.
            if (action.isExpanded) {
                // onUp and onDown build an insert helper for this action and call it at click
                // time, one for before and one for after. onOpenPlayer does nothing here.
                EnhancedActionCard(
                    action = action,
                    index = index,
                    totalDuration = state.totalDuration,
                    screenWidth = state.screenWidth,
                    screenHeight = state.screenHeight,
                    intervalMs = action.action.delayBefore,
                    previousAction = actions.getOrNull(index - 1),
                    intervalScaleFactor = intervalScaleFactor.floatValue,
                    onIntervalScaleFactorChanged = IntervalScaleFactorListener(intervalScaleFactor),
                    isExpanded = true,
                    onToggle = ToggleExpandAction(action, viewModel),
                    onLongClick = ToggleSelectionAction(viewModel, action),
                    onOpenPlayer = {},
                    onDelete = DeleteEditableAction(viewModel, action),
                    onUp = { InsertBeforeAction(viewModel::insertActionBefore, action)() },
                    onDown = { InsertAfterAction(viewModel::insertActionAfter, action)() },
                    onEdit = { viewModel.editAction(action.id) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    onIntervalChange = IntervalUpdateAction(viewModel, action),
                    onProgressChange = ProgressUpdateAction(viewModel, action),
                )
            } else {
                // Invoked with this LazyItemScope as receiver and the item index.
                ActionItemContent(actions, state, viewModel, intervalScaleFactor)(this, index)
            }
        }
    }
}

/** 实时编辑页的操作列表（单选），点选一个操作即在截图上选中它 */
@Composable
internal fun ActionList(
    state: RecordingEditState,
    viewModel: RecordingEditViewModel,
    listState: LazyListState,
    modifier: Modifier,
    selectionMode: SelectionMode,
    hasRecordedScreenshot: Boolean,
    onInsertClick: (String) -> Unit,
    onTapInsertClick: ((String) -> Unit)?,
    onSelectActionOverride: ((String) -> Unit)?,
    intervalScaleFactor: Float,
    onIntervalScaleFactorChange: (Float) -> Unit,
) {
    // The list content comes from ActionListItems, built from the given state and callbacks, while
    // the scroll state belongs to the caller.
    LazyColumn(
        state = listState,
        modifier = modifier,
        content = ActionListItems(
            state, viewModel, intervalScaleFactor, onIntervalScaleFactorChange, hasRecordedScreenshot,
            onInsertClick, onTapInsertClick, onSelectActionOverride, selectionMode
        )
    )
}

/**
 * Adds one EnhancedActionCard per action to the given scope. Callbacks go to the caller's handlers
 * where they are given, and to the view model otherwise.
 */
internal fun actionListItems(
    state: RecordingEditState,
    viewModel: RecordingEditViewModel,
    intervalScaleFactor: Float,
    onIntervalScaleFactorChange: (Float) -> Unit,
    hasRecordedScreenshot: Boolean,
    onInsertClick: (String) -> Unit,
    onTapInsertClick: ((String) -> Unit)?,
    onSelectActionOverride: ((String) -> Unit)?,
    selectionMode: SelectionMode,
    scope: LazyListScope,
) {
    val actions = state.actions
    // Keyed by action id, with the same uniqueness need as the main list.
    scope.items(actions.size, key = IndexedItemKey({ _, action -> action.id }, actions), contentType = IndexedItemType(actions)) { index ->
        val action = actions[index]
        // Focusing an action selects it alone with no point chosen, unless the caller supplies an
        // override.
        val onActionFocused: (String) -> Unit = onSelectActionOverride ?: { viewModel.selectSingleAction(it, null) }
        // Unlike the main list, onDown goes to onInsertClick instead of straight to the view
        // model. Tap-to-insert is offered only when a recorded screenshot exists and the caller
        // supplied a callback; otherwise it is null.
        EnhancedActionCard(
            action = action,
            index = index,
            totalDuration = state.totalDuration,
            screenWidth = state.screenWidth,
            screenHeight = state.screenHeight,
            intervalMs = action.action.delayBefore,
            previousAction = actions.getOrNull(index - 1),
            intervalScaleFactor = intervalScaleFactor,
            onIntervalScaleFactorChanged = onIntervalScaleFactorChange,
            isExpanded = action.isExpanded,
            onToggle = ToggleActionExpanded(action, viewModel, onActionFocused),
            onLongClick = ToggleActionSelection(selectionMode, viewModel, action),
            onOpenPlayer = {},
            onDelete = DeleteActionCallback(viewModel, action),
            onUp = { InsertBeforeAction(viewModel::insertActionBefore, action)() },
            onDown = { InsertAfterAction(onInsertClick, action)() },
            onEdit = { viewModel.editAction(action.id) },
            modifier = Modifier.padding(horizontal = 12.dp),
            onIntervalChange = UpdateActionInterval(viewModel, action),
            onProgressChange = UpdateActionProgress(viewModel, action),
            onTapInsert = if (hasRecordedScreenshot && onTapInsertClick != null) InsertAfterAction(onTapInsertClick, action) else null,
        )
    }
}

/** 批量操作栏：已选数量、全选、取消全选、批量删除、批量间隔 */
@Composable
internal fun BatchOperationBar(
    selectedCount: Int,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onBatchDelete: () -> Unit,
    onBatchInterval: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // Takes the remaining width, so the buttons sit at the right end.
        Text(
            stringResource(R.string.selected_count_format, selectedCount),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = onSelectAll) { Text(stringResource(R.string.select_all)) }
        // Deselect, delete and interval buttons appear only once something is selected, while
        // select all is always shown.
        if (selectedCount > 0) {
            TextButton(onClick = onDeselectAll) { Text("取消全选") }
            TextButton(onClick = onBatchDelete) { Text("批量删除") }
            TextButton(onClick = onBatchInterval) { Text("批量间隔") }
        }
    }
}

/** 保存栏：录制名称（不能为空）、取消和确定 */
@Composable
private fun SaveRecordingBar(initialTitle: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Remembered without a key, so the field starts from initialTitle each time the bar enters
    // composition, and later changes to initialTitle are ignored while it stays shown.
    val title = remember { mutableStateOf(initialTitle) }
    Surface(tonalElevation = 3.dp, shadowElevation = 6.dp) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = { Text(stringResource(R.string.recording_name_label)) },
                placeholder = { Text(stringResource(R.string.recording_name_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                // Confirm is disabled for blank names and passes the name trimmed, e.g. "  Login
                // " becomes "Login".
                TextButton(enabled = title.value.isNotBlank(), onClick = { onConfirm(title.value.trim()) }) {
                    Text(stringResource(R.string.confirm))
                }
            }
        }
    }
}

/** 批量间隔：统一设为某个毫秒数，或按倍数缩放 */
@Composable
private fun BatchIntervalDialog(selectedCount: Int, viewModel: RecordingEditViewModel, onDismiss: () -> Unit) {
    // Starts in uniform mode; the chip choice also switches the field label and how the number is
    // applied.
    val uniform = remember { mutableStateOf(true) }
    // Raw text, parsed only when confirm is pressed.
    val input = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.batch_delay_title)) },
        text = {
            Column {
                Text(stringResource(R.string.batch_delay_message, selectedCount))
                Row {
                    FilterChip(selected = uniform.value, onClick = { uniform.value = true }, label = { Text(stringResource(R.string.batch_delay_uniform)) })
                    FilterChip(selected = !uniform.value, onClick = { uniform.value = false }, label = { Text(stringResource(R.string.batch_delay_scale)) })
                }
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    label = {
                        Text(stringResource(if (uniform.value) R.string.batch_delay_uniform_label else R.string.batch_delay_scale_label))
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = input.value.trim().toFloatOrNull()
                if (value != null && value >= 0f) {
                    // Uniform mode truncates to whole milliseconds, so 1500.9 sets 1500; scale
                    // mode passes the number unchanged as the factor.
                    if (uniform.value) viewModel.setIntervalForSelected(value.toLong()) else viewModel.scaleIntervalForSelected(value)
                    // The dialog closes only after a value was applied; unparsable or negative
                    // input leaves it open with nothing changed.
                    onDismiss()
                }
            }) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** 编辑一个操作的参数：输入的文字，或点击、长按的坐标；滑动路径在实时编辑中调整 */
@Composable
private fun ActionEditDialog(actionType: String, params: Map<String, Any>, viewModel: RecordingEditViewModel, actionId: String) {
    // Field values are remembered per actionId, so opening another action starts from that
    // action's params. Numeric coordinates are shown truncated to whole numbers.
    val text = remember(actionId) { mutableStateOf(params["text"]?.toString() ?: "") }
    val x = remember(actionId) { mutableStateOf((params["x"] as? Number)?.toInt()?.toString() ?: "") }
    val y = remember(actionId) { mutableStateOf((params["y"] as? Number)?.toInt()?.toString() ?: "") }
    AlertDialog(
        onDismissRequest = { viewModel.finishEditing() },
        title = { Text(stringResource(R.string.edit)) },
        text = {
            Column {
                // Only text input, tap and long press have editable fields. For text input,
                // confirm replaces just the text entry and keeps the other params; for other types
                // confirm changes nothing.
                when (actionType) {
                    "type" -> OutlinedTextField(value = text.value, onValueChange = { text.value = it }, label = { Text("输入内容") }, modifier = Modifier.fillMaxWidth())
                    "tap", "longPress" -> {
                        OutlinedTextField(value = x.value, onValueChange = { x.value = it }, label = { Text("X") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = y.value, onValueChange = { y.value = it }, label = { Text("Y") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    else -> Text("请在实时编辑中拖动调整坐标")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                when (actionType) {
                    "type" -> viewModel.updateActionParams(actionId, params + ("text" to text.value))
                    "tap", "longPress" -> {
                        // Both coordinates must parse as integers, otherwise nothing is updated.
                        // The dialog still closes either way, because finishEditing runs after the
                        // when.
                        val newX = x.value.trim().toIntOrNull()
                        val newY = y.value.trim().toIntOrNull()
                        if (newX != null && newY != null) viewModel.updateActionCoordinate(actionId, newX, newY, null)
                    }
                }
                viewModel.finishEditing()
            }) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = { TextButton(onClick = { viewModel.finishEditing() }) { Text(stringResource(R.string.cancel)) } }
    )
}
