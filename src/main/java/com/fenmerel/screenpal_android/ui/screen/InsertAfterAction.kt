/*
 * A callback that passes its action's id to the insert-after handler; when no handler was given,
 * invoking it does nothing.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction

internal class InsertAfterAction(
    private val onInsertAfter: ((String) -> Unit)?,
    private val editableAction: EditableAction
) : Function0<Unit> {
    override fun invoke() {
        onInsertAfter?.invoke(editableAction.id)
    }

}
