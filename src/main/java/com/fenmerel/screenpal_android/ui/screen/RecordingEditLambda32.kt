package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * Keeps every argument of recordingEditContent32 so the call can be repeated with the same values;
 * only the Composer and changed flags come from the caller.
 */
class RecordingEditLambda32(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val listState: LazyListState,
    private val threshold: Float,
    private val onSelect: (EditableAction) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedIndex: Int,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val padding: Float,
    private val onValueChange: (Float) -> Unit,
    private val onItemClick: (String) -> Unit,
    private val changedA: Int,
    private val changedB: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Order must match recordingEditContent32 exactly: changedA and changedB are forwarded
        // unchanged, before the composer and the caller's changed value.
        recordingEditContent32(
            state,
            viewModel,
            listState,
            threshold,
            onSelect,
            onDismiss,
            selectedIndex,
            onConfirm,
            onCancel,
            content,
            padding,
            onValueChange,
            onItemClick,
            changedA,
            changedB,
            composer,
            changed
        )
    }

}
