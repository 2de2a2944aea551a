package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

// Resolves the lazy-list content type for the item at the given index.
internal class InstructionContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<InstructionSetEntity>
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw IndexOutOfBoundsException from items[index]; callers pass only
     * valid positions.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
