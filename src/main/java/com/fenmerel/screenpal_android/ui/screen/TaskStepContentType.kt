package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.preference.TaskStep

// Steps share no content type, so every index maps to null.
class TaskStepContentType(private val items: List<TaskStep>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
