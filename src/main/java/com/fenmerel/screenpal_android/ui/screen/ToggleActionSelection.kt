/*
 * A callback that toggles whether its action is selected, routing the id through the view model's
 * single-selection or multi-selection toggle according to the mode fixed when the callback was
 * built.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

internal class ToggleActionSelection(
    private val selectionMode: SelectionMode,
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : Function0<Unit> {
    override fun invoke() {
        // Single and Multi call different view-model methods, so the mode decides how the id is
        // handled.
        when (selectionMode) {
            SelectionMode.Single -> viewModel.toggleSingleSelection(editableAction.id)
            SelectionMode.Multi -> viewModel.toggleSelection(editableAction.id)
        }
    }

}
