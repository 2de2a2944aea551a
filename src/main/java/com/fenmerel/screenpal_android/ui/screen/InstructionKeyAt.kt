package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

// Resolves the lazy-list key for the item at the given index.
private class InstructionKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<InstructionSetEntity>
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
