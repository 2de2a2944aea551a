/*
 * Turns a key function that takes an index and an item into one that takes only an index, by
 * looking the item up first.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction

class IndexedItemKey(
    private val key: (index: Int, item: EditableAction) -> Any,
    private val items: List<EditableAction>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(index, items[index])

}
