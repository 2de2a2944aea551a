/*
 * Draws the main recording timeline inside a full-width padded column, feeding it the actions,
 * durations, delays and focus from the edit state. Zoom changes write back to the shared zoom
 * state, and total-duration edits go to the view model. A focused action is expanded, scrolled
 * into view through the list state, then made the only selection. The coroutine scope is needed
 * because the scroll is a suspending animation started from a non-suspending callback.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.component.RecordingTimeline
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 时间轴内容：渲染主时间轴，缩放、聚焦动作和总时长变化回传给状态与 ViewModel。
 *
 * [listState] 用于在聚焦回调中滚动列表。
 */
internal class RecordingTimelineContent(
    private val state: RecordingEditState,
    private val dynamicMinDuration: Long,
    private val mainTimelineZoomScale: MutableState<Float>,
    private val viewModel: RecordingEditViewModel,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            RecordingTimeline(
                actions = state.actions,
                totalDuration = state.totalDuration,
                baseDuration = state.baseActionsDuration,
                startDelay = state.startDelay,
                endDelay = state.endDelay,
                firstActionTime = state.firstActionTime,
                globalTimeOffset = 0L,
                minActionDuration = dynamicMinDuration,
                zoomScale = mainTimelineZoomScale.value,
                onZoomChanged = { mainTimelineZoomScale.value = it },
                focusedActionId = state.focusedActionId,
                onActionFocused = { actionId -> onActionFocused(actionId) },
                onTotalDurationUpdated = { viewModel.updateTotalDuration(it) }
            )
        }
    }

    /**
     * Focus 动作回调：单独展开指定动作，找到该动作时在协程中滚动列表到对应位置，
     * 然后单选该动作。
     */
    private fun onActionFocused(actionId: String) {
        val focusedIndex = viewModel.expandSingleAction(actionId)
        // Only a non-negative index triggers a scroll; for example, -1 skips it while the
        // selection below still runs.
        if (focusedIndex >= 0) {
            // The scroll runs in its own coroutine, so selectSingleAction below executes before
            // the animation finishes.
            coroutineScope.launch {
                listState.animateScrollToItem(focusedIndex)
            }
        }
        viewModel.selectSingleAction(actionId, null)
    }
}
