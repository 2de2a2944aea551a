/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.fenmerel.screenpal_android.ui.screen

object InstructionListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
