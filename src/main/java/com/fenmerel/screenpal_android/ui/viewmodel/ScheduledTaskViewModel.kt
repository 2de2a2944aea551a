/*
 * Lists scheduled tasks from the app's repository and keeps alarms in step with them. Each add or
 * update is persisted first; book then sets the next alarm for an enabled task or cancels the
 * alarm of a disabled one. Deletion cancels the alarm before removing the task.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.ScheduledTask
import com.fenmerel.screenpal_android.manager.TaskScheduler
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 定时任务列表与编辑：保存后按任务是否启用预约或取消闹钟。
 */
class ScheduledTaskViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as ScreenPalApplication).scheduledTaskRepository
    private val scheduler = TaskScheduler(application)

    /**
     * The upstream flow stays collected for 5 seconds after the last subscriber leaves.
     */
    val scheduledTasks: StateFlow<List<ScheduledTask>> = repository.scheduledTasks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    suspend fun getTaskById(id: String): ScheduledTask? = repository.getTaskById(id)

    fun addScheduledTask(task: ScheduledTask) {
        viewModelScope.launch {
            repository.addScheduledTask(task)
            book(task)
        }
    }

    fun updateScheduledTask(task: ScheduledTask) {
        viewModelScope.launch {
            repository.updateScheduledTask(task)
            book(task)
        }
    }

    /**
     * Goes through updateScheduledTask, so toggling also sets or cancels the alarm.
     */
    fun setTaskEnabled(task: ScheduledTask, enabled: Boolean) = updateScheduledTask(task.copy(isEnabled = enabled))

    fun deleteScheduledTask(task: ScheduledTask) {
        viewModelScope.launch {
            scheduler.cancelAlarm(task.id)
            repository.deleteScheduledTask(task.id)
        }
    }

    private fun book(task: ScheduledTask) {
        if (task.isEnabled) scheduler.scheduleNextAlarm(task) else scheduler.cancelAlarm(task.id)
    }
}
