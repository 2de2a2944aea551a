/*
 * Provides the sticky header item of the edit list: a Surface in the theme background color that
 * hosts the main timeline. All six constructor values are passed through unchanged to
 * RecordingTimelineContent.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * StickyHeader 内容：以背景色 Surface 包裹 RecordingTimelineContent 渲染的时间轴。
 */
internal class StickyHeaderContent(
    private val state: RecordingEditState,
    private val dynamicMinDuration: Long,
    private val mainTimelineZoomScale: MutableState<Float>,
    private val viewModel: RecordingEditViewModel,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The background color stops list items that scroll under the pinned header from showing
        // through the timeline.
        Surface(
            color = MaterialTheme.colorScheme.background
        ) {
            // A new RecordingTimelineContent is built on every recomposition and invoked at once
            // by the trailing call.
            RecordingTimelineContent(
                state = state,
                dynamicMinDuration = dynamicMinDuration,
                mainTimelineZoomScale = mainTimelineZoomScale,
                viewModel = viewModel,
                coroutineScope = coroutineScope,
                listState = listState
            )()
        }
    }
}
