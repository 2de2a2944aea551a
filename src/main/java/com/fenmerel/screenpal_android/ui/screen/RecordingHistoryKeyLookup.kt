/*
 * Maps a list index to the key that the given function produces for that item.
 */
package com.fenmerel.screenpal_android.ui.screen

class RecordingHistoryKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = this.key(this.items[index])
}
