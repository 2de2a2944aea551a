/*
 * A callback that takes a new interval value and hands it to the view model's setActionInterval
 * for this action's id, with a fixed true flag.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

internal class UpdateActionInterval(
    private val viewModel: RecordingEditViewModel,
    private val editableAction: EditableAction
) : Function1<Float, Unit> {
    override fun invoke(interval: Float) {
        viewModel.setActionInterval(editableAction.id, interval, true)
    }

}
