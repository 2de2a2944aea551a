package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.recording.EditableAction

class IndexedItemType(
    private val items: List<EditableAction>,
) : Function1<Int, Any?> {

    /**
     * Shares the items list with IndexedItemKey, so an out-of-range index throws here too.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up only to check the index; every item has the null content type
        items[index]
        return null
    }

}
