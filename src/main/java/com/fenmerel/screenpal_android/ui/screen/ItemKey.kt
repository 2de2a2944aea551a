package com.fenmerel.screenpal_android.ui.screen

/** Maps a list index to the key of the item at that index. */
internal class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be valid for items; keys must be unique in the list.
        val item = items[index]
        return key(item)
    }
}
