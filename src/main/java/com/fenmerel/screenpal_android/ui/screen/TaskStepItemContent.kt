/*
 * Renders one row of a lazy step list: for an index it shows TaskStepItem with the one-based step
 * number and the step at that index.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenmerel.screenpal_android.data.preference.TaskStep

class TaskStepItemContent(private val items: List<TaskStep>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Step numbers are one-based, so index 0 passes 1.
        TaskStepItem(index + 1, items[index])
    }
}
