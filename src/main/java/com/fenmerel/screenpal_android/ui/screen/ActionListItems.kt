/*
 * Wraps the inputs that actionListItems needs into an object of type (LazyListScope) -> Unit, so
 * it can be passed wherever a LazyListScope builder lambda is expected. Calling it with a scope
 * forwards the nine stored values, plus that scope, to actionListItems. The object keeps no other
 * state, so one instance can be invoked again, for example when the list is rebuilt.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * Captures the inputs of actionListItems so that function can run as a LazyListScope builder.
 */
internal class ActionListItems(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val intervalScaleFactor: Float,
    private val onIntervalScaleFactorChange: (Float) -> Unit,
    private val hasRecordedScreenshot: Boolean,
    private val onInsertClick: (String) -> Unit,
    private val onTapInsertClick: ((String) -> Unit)?,
    private val onSelectActionOverride: ((String) -> Unit)?,
    private val selectionMode: SelectionMode
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        // Arguments go by position in constructor order, with the scope last; onTapInsertClick and
        // onSelectActionOverride share a type, so swapping them would still compile.
        actionListItems(
            state,
            viewModel,
            intervalScaleFactor,
            onIntervalScaleFactorChange,
            hasRecordedScreenshot,
            onInsertClick,
            onTapInsertClick,
            onSelectActionOverride,
            selectionMode,
            scope
        )
    }

}
