package com.fenmerel.screenpal_android.ui.screen

// Default content type: no item has one.
class TaskListScreenNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = TaskListScreenNullLambda()
    }
}
