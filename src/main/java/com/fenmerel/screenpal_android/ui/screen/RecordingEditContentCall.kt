/*
 * Bundles the ten arguments of RecordingEditContent into one object, which is built with those
 * values and then invoked inside composition to emit that content.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps every argument of RecordingEditContent so the call can be repeated with the same values.
 */
class RecordingEditContentCall(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val listState: LazyListState,
    private val dynamicMinDuration: Long,
    private val mainTimelineZoomScale: MutableState<Float>,
    private val coroutineScope: CoroutineScope,
    private val intervalScaleFactor: MutableFloatState,
    private val showBatchDeleteDialog: MutableState<Boolean>,
    private val showBatchIntervalDialog: MutableState<Boolean>,
    private val modifier: Modifier,
) {

    /**
     * Must run inside composition. The stored MutableState holders let the content read and change
     * shared state. Plain values such as dynamicMinDuration and modifier stay as they were when
     * the object was built.
     */
    @Composable
    operator fun invoke() {
        // Order must match RecordingEditContent exactly.
        RecordingEditContent(
            state,
            viewModel,
            listState,
            dynamicMinDuration,
            mainTimelineZoomScale,
            coroutineScope,
            intervalScaleFactor,
            showBatchDeleteDialog,
            showBatchIntervalDialog,
            modifier
        )
    }

}
