/*
 * Wraps deleting one action as a no-argument callback that passes the action's id, not the action
 * object, to the view model.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * 删除动作处理类：通过 ViewModel 删除指定动作。
 */
internal class DeleteEditableAction(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteAction(editableAction.id)
    }
}
