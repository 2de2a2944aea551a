/*
 * A callback that passes its action's id to the insert-before handler; when no handler was given,
 * invoking it does nothing.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction

internal class InsertBeforeAction(
    private val onInsertBefore: ((String) -> Unit)?,
    private val editableAction: EditableAction
) : Function0<Unit> {
    override fun invoke() {
        onInsertBefore?.invoke(editableAction.id)
    }

}
