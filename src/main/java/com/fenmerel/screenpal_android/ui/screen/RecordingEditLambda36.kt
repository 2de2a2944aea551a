package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * Captures the inputs of actionListItems so that function can run as a LazyListScope builder.
 */
internal class RecordingEditLambda36(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val threshold: Float,
    private val onSelect: (Float) -> Unit,
    private val multi: Boolean,
    private val onA: (String) -> Unit,
    private val onB: ((String) -> Unit)?,
    private val onC: ((String) -> Unit)?,
    private val mode: SelectionMode
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        // The scope is passed last, and every other argument keeps its captured value.
        actionListItems(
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
