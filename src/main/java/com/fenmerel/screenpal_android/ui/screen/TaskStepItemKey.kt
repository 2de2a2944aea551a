/*
 * Builds a lazy-list item key by passing each index and the step at that index to the supplied
 * function.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.preference.TaskStep

class TaskStepItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<TaskStep>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
