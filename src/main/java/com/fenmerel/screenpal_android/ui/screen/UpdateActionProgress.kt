/*
 * A callback that takes a progress value and passes it to the view model's updateProgress for this
 * action's id, unchanged.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

internal class UpdateActionProgress(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : Function1<Float, Unit> {
    override fun invoke(progress: Float) {
        viewModel.updateProgress(editableAction.id, progress)
    }

}
