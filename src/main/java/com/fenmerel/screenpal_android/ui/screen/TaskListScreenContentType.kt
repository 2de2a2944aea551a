package com.fenmerel.screenpal_android.ui.screen

// Maps an item index to the content type of the item at that position.
class TaskListScreenContentType<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items; contentType receives the element, not the index.
        return contentType(items[index])
    }
}
