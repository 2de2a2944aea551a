/*
 * Turns a key lambda that takes an index and an action into an index-only key by looking up the
 * action.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction

class ItemKeyFunction(
    private val key: (Int, EditableAction) -> Any,
    private val actions: List<EditableAction>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, actions[index])
    }
}
