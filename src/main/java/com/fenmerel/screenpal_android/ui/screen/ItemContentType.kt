package com.fenmerel.screenpal_android.ui.screen

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must be valid for items; a null content type is allowed.
        val item = items[index]
        return contentType(item)
    }
}
