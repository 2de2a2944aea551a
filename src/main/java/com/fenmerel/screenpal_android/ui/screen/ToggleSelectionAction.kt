/*
 * Binds one action to a no-argument callback that flips its selection in the view model by id;
 * each call toggles it again.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * 选择切换动作处理类：切换指定动作的选中状态。
 */
internal class ToggleSelectionAction(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSelection(editableAction.id)
    }
}
