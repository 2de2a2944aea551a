/*
 * Supplies content types for the lazy list; it indexes the actions, so a bad index throws, and it
 * always returns null.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction

class ItemContentTypeFunction(
    private val actions: List<EditableAction>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        actions[index]
        // Items share no specific content type
        return null
    }
}
