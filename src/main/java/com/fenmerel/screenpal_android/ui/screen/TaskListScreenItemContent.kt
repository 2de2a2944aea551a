/*
 * Draws the lazy-list row at an index. Clicking the row goes to the caller's callback, and its
 * delete action removes the task by id through the view model.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.ui.viewmodel.TaskViewModel

class TaskListScreenItemContent(
    internal val items: List<Task>,
    internal val onTaskClick: (Task) -> Unit,
    internal val viewModel: TaskViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Remembered per callback and task, so recomposition reuses these lambdas until either key
        // changes.
        val onClick = remember(onTaskClick, task) { { onTaskClick(task) } }
        val onDelete = remember(viewModel, task) { { viewModel.deleteTask(task.id) } }
        TaskItem(task, onClick, onDelete)
    }
}
