/*
 * Binds one action to a float callback; each call sets that action's interval through the view
 * model by id, always passing true as the third argument.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * 间隔更新回调处理类：为指定动作设置新的间隔。
 */
internal class IntervalUpdateAction(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        viewModel.setActionInterval(editableAction.id, f, true)
    }
}
