package com.fenmerel.screenpal_android.ui.component

/** Maps a list index to the key of the item at that index. */
class ImportRecordingKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    /**
     * Throws for an index outside items; key sees the element, not the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
