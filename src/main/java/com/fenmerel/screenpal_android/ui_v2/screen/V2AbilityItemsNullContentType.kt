package com.fenmerel.screenpal_android.ui_v2.screen

object V2AbilityItemsNullContentType : (Any?) -> Any? {
    /**
     * Every item gets a null content type, leaving it to the list's defaults.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
