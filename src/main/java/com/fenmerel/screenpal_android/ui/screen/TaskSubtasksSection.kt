/*
 * Shows the planning section only when the task's state exists and holds at least one subtask;
 * otherwise nothing is emitted.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenmerel.screenpal_android.data.preference.Task

internal class TaskSubtasksSection(private val task: Task) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val subtasks = task.state?.subtasks
        if (!subtasks.isNullOrEmpty()) {
            PlanningSection(task.state)
        }
    }
}
