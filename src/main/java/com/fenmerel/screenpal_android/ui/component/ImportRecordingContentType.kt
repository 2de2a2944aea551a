package com.fenmerel.screenpal_android.ui.component

/** Maps a list index to the content type of the item at that index. */
class ImportRecordingContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * Unlike the key mapping, this may return null; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
