package com.fenmerel.screenpal_android.ui.screen

// Maps an item index to the key of the item at that position.
class TaskListScreenItemKey<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items; key receives the element, not the index.
        return key(items[index])
    }
}
