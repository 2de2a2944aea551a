/*
 * Builds the live-edit sheet body as one top-aligned column: a drag handle, a hint when there is
 * no screenshot, a timeline shown only when actions exist, and the action list. Every input
 * arrives through the constructor, and the caller renders the content by invoking the instance. A
 * tap on a timeline icon goes to the view model, which expands and selects that action, and the
 * list then scrolls to it in a coroutine. The list's two insert buttons share one outer callback,
 * told apart by a boolean.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.component.RecordingTimeline
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * LiveEdit 模式的录制编辑页面内容
 *
 * 包含：拖拽手柄、提示信息、时间轴、ActionList
 */
internal class LiveEditScreenContent(
    val sheetDragState: DraggableState,
    val hasScreenshot: Boolean,
    val state: RecordingEditState,
    val timelineZoomScale: Float,
    val onTimelineZoomScaleChange: (Float) -> Unit,
    val viewModel: RecordingEditViewModel,
    val coroutineScope: CoroutineScope,
    val listState: LazyListState,
    val onInsertRequested: (String, Boolean) -> Unit,
    val intervalScaleFactor: Float,
    val onIntervalScaleFactorChange: (Float) -> Unit,
) {
    /**
     * As an operator, invoke lets a holder call the instance like a composable function, for
     * example content(), so all constructor values are read fresh on each recomposition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 拖拽手柄
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .draggable(
                        state = sheetDragState,
                        orientation = Orientation.Vertical,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Only the surrounding Box handles the vertical drags that feed sheetDragState, so
                // the whole 28dp strip, not just this icon, moves the sheet.
                Icon(
                    imageVector = Icons.Default.DragHandle,
                    contentDescription = stringResource(R.string.drag_handle),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // 提示信息
            if (!hasScreenshot) {
                // Shown in the error color only while hasScreenshot is false; otherwise nothing is
                // drawn here.
                Text(
                    text = stringResource(R.string.enter_live_edit_upload_first),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // LiveEdit 模式显示时间轴
            if (state.actions.isNotEmpty()) {
                // Keyed on actions and totalDuration, so the scan reruns only when either changes.
                // For example, a highest progress of 0.4 with totalDuration 5000 gives 2000; with
                // 0.1 it gives 500, which is then raised to 1000.
                val timelineMax = remember(state.actions, state.totalDuration) {
                    // Progress is scaled by the total duration and truncated by toLong. The 0L
                    // fallback covers an empty list, which the isNotEmpty check above already
                    // excludes.
                    val lastActionTime = state.actions.maxOfOrNull {
                        (it.action.progress * state.totalDuration).toLong()
                    } ?: 0L
                    // The 1000 floor keeps minActionDuration positive even when every action sits
                    // at progress 0.
                    max(1000L, lastActionTime)
                }
                RecordingTimeline(
                    actions = state.actions,
                    totalDuration = state.totalDuration,
                    baseDuration = state.baseActionsDuration,
                    startDelay = state.startDelay,
                    endDelay = state.endDelay,
                    firstActionTime = state.firstActionTime,
                    minActionDuration = timelineMax,
                    zoomScale = timelineZoomScale,
                    onZoomChanged = onTimelineZoomScaleChange,
                    focusedActionId = state.focusedActionId,
                    onActionFocused = { actionId ->
                        // 点击 Timeline 图标，对应列表项展开并选中
                        val index = viewModel.expandSingleAction(actionId)
                        if (index >= 0) {
                            // The scroll runs in the caller's scope, so this callback returns at
                            // once. A negative index from expandSingleAction skips the scroll, but
                            // the action is still selected below.
                            coroutineScope.launch {
                                listState.animateToNestedTargetIndex(index)
                            }
                        }
                        viewModel.selectSingleAction(actionId, null)
                    },
                )
            }

            // Ordinary insert requests pass true as the second argument, which separates them from
            // tap inserts.
            val onInsertLiveEdit = { actionId: String ->
                // 通知外层请求插入
                onInsertRequested(actionId, true)
            }
            // Tap inserts pass false to the same outer callback.
            val onTapInsertLiveEdit = { actionId: String ->
                // 通知外层请求 Tap 插入
                onInsertRequested(actionId, false)
            }
            // Replaces the list's default tap handling, so tapping an action only marks it as the
            // single selected target and does not expand it.
            val onSelectActionForTapInsert = { actionId: String ->
                // 点击动作只选中目标
                viewModel.selectSingleAction(actionId, null)
            }

            // Single selection mode here matches the single-target selection used by the timeline
            // and the tap override above.
            ActionList(
                state = state,
                viewModel = viewModel,
                listState = listState,
                modifier = Modifier.fillMaxHeight(),
                selectionMode = SelectionMode.Single,
                hasRecordedScreenshot = true,
                onInsertClick = onInsertLiveEdit,
                onTapInsertClick = onTapInsertLiveEdit,
                onSelectActionOverride = onSelectActionForTapInsert,
                intervalScaleFactor = intervalScaleFactor,
                onIntervalScaleFactorChange = onIntervalScaleFactorChange
            )
        }
    }
}
