/*
 * Maps a list index to the content type that the given function computes for that item.
 */
package com.fenmerel.screenpal_android.ui.screen

class RecordingHistoryContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
