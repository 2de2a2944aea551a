package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.Composable
import com.fenmerel.screenpal_android.data.preference.Task

// Hands the captured screen arguments on to TaskListScreen.
class TaskListScreenCall(
    val title: String,
    val onTaskClick: Function1<Task, Unit>,
    val isRunning: Boolean,
    val show2: Boolean,
    val show3: Boolean,
    val progressMessage: String,
    val onStopTask: Function0<Unit>,
    val show5: Function0<Unit>,
    val onRefresh: Function0<Unit>,
    val onSettings: Function0<Unit>,
    val onAction: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) {
    /**
     * Composes the task list with the captured arguments; the changed, changed1 and defaults
     * values are not needed for that.
     */
    @Composable
    operator fun invoke() {
        TaskListScreen(title, onTaskClick, isRunning, progressMessage, onStopTask)
    }
}
