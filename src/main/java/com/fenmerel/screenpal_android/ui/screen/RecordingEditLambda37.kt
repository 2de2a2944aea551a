package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * Captures the arguments of recordingEditRow37 so the row can be invoked again with a new
 * Composer, carrying three captured change masks.
 */
class RecordingEditLambda37(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val listState: LazyListState,
    private val modifier: Modifier,
    private val mode: SelectionMode,
    private val selectable: Boolean,
    private val onA: (EditableAction) -> Unit,
    private val onB: (EditableAction) -> Unit,
    private val onC: (EditableAction) -> Unit,
    private val spacing: Float,
    private val onD: (EditableAction) -> Unit,
    private val changedA: Int,
    private val changedB: Int,
    private val changedC: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Order must match recordingEditRow37: changedA, changedB and changedC go through
        // untouched, followed by the composer and the fresh changed value.
        recordingEditRow37(
            state,
            viewModel,
            listState,
            modifier,
            mode,
            selectable,
            onA,
            onB,
            onC,
            spacing,
            onD,
            changedA,
            changedB,
            changedC,
            composer,
            changed
        )
    }

}
