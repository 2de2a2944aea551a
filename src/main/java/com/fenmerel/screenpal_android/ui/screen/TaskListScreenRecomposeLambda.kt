package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.Composer
import com.fenmerel.screenpal_android.data.preference.Task

// Hands the captured screen arguments, the composer and the flag value on to taskListScreenRecompose.
class TaskListScreenRecomposeLambda(
    val title: String,
    val onTaskClick: Function1<Task, Unit>,
    val showHeader: Boolean,
    val show2: Boolean,
    val show3: Boolean,
    val show6: String,
    val show4: Function0<Unit>,
    val show5: Function0<Unit>,
    val onRefresh: Function0<Unit>,
    val onSettings: Function0<Unit>,
    val onAction: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p0 must be the Composer and p1 an Int, or the casts throw ClassCastException. The captured
     * changed, changed1 and defaults values pass through unaltered.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return taskListScreenRecompose(
            title, onTaskClick, showHeader, show2, show3, show6, show4, show5, onRefresh, onSettings,
            onAction, changed, changed1, defaults, p0 as Composer, p1 as Int
        )
    }
}
