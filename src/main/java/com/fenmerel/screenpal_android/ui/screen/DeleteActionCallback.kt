/*
 * A no-argument callback that, when invoked, asks the view model to delete the action it was built
 * with, passing that action's id.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

internal class DeleteActionCallback(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteAction(editableAction.id)
    }

}
