/*
 * Turns an index, given as any Number and truncated to Int, into the key of the item there.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

class V2AbilityItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }

    operator fun invoke(i: Int): Any? = key(items[i])
}
