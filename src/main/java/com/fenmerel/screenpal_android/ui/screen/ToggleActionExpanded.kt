/*
 * A callback that toggles whether its action is expanded in the view model, and reports the action
 * as focused only when the action is opening.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

internal class ToggleActionExpanded(
    private val editableAction: EditableAction,
    private val viewModel: RecordingEditViewModel,
    private val onActionFocused: ((String) -> Unit)?
) : Function0<Unit> {
    override fun invoke() {
        // Captured before the toggle, so the focus decision uses the state the action had when it
        // was tapped.
        val expanding = !editableAction.isExpanded
        viewModel.toggleExpand(editableAction.id)
        if (expanding) {
            onActionFocused?.invoke(editableAction.id)
        }
    }

}
