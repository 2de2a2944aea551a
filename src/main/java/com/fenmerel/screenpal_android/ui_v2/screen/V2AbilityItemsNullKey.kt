package com.fenmerel.screenpal_android.ui_v2.screen

object V2AbilityItemsNullKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, leaving keying to the list's defaults.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
