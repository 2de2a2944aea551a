package com.fenmerel.screenpal_android.ui.screen

// Default content type: no item has one.
object TaskListScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
