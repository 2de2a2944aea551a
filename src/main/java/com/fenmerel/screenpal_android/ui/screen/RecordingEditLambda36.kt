package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * Captures the inputs of recordingEditList36 so that function can run as a LazyListScope builder.
 */
class RecordingEditLambda36(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val threshold: Float,
    private val onSelect: (EditableAction) -> Unit,
    private val multi: Boolean,
    private val onA: (EditableAction) -> Unit,
    private val onB: (EditableAction) -> Unit,
    private val onC: (EditableAction) -> Unit,
    private val mode: SelectionMode
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        // The scope is passed last, and every other argument keeps its captured value.
        recordingEditList36(
            state,
            viewModel,
            threshold,
            onSelect,
            multi,
            onA,
            onB,
            onC,
            mode,
            scope
        )
    }

}
