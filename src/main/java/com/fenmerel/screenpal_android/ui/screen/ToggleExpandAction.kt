/*
 * Toggles one action's expanded state and makes it the focused action only when it goes from
 * collapsed to expanded.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * 展开/收起动作处理类：切换动作的展开状态，由收起变为展开时同时更新聚焦动作。
 */
internal class ToggleExpandAction(
    private val editableAction: EditableAction,
    private val viewModel: RecordingEditViewModel
) : () -> Unit {
    override fun invoke() {
        // Read before toggleExpand so the branch below reflects the pre-toggle state.
        val wasExpanded = editableAction.isExpanded
        viewModel.toggleExpand(editableAction.id)
        if (!wasExpanded) {
            viewModel.updateFocusedAction(editableAction.id, null)
        }
    }
}
