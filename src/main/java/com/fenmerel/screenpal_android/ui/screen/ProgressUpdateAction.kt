/*
 * Binds one action to a float callback that forwards each new progress value, together with the
 * action's id, to the view model's updateProgress.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * 进度更新回调处理类：将新的进度值交给 ViewModel 更新指定动作。
 */
internal class ProgressUpdateAction(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        viewModel.updateProgress(editableAction.id, f)
    }
}
