/*
 * Exposes the task history held by the application's task repository, deletes tasks by id, and
 * manages at most one wake-word listener for the home screen. Registration chains wake-word
 * detection into voice input, and non-blank recognized text starts an agent task; unregistering
 * stops detection and clears the flag so the listener can be registered again.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.voice.VoiceController
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.util.OperationGuard
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 任务列表 ViewModel：任务历史、删除任务，以及首页可见时的唤醒词监听（唤醒后语音输入的指令作为新任务执行）。
 */
class TaskViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as ScreenPalApplication

    /** 全部任务，最新的在前 */
    val tasks: StateFlow<List<Task>> = app.taskRepository.tasks

    /**
     * Set only after every registration check passes; cleared by unregisterWakeupListener.
     */
    private var wakeupRegistered = false

    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            app.taskRepository.deleteTask(taskId)
        }
    }

    /**
     * 设置中开启了语音唤醒且设备已激活时开始监听唤醒词（未激活时 OperationGuard 提示用户）：
     * 唤醒后开始语音输入，识别出的指令交给 agentRuntime 执行。
     */
    fun registerWakeupListener() {
        viewModelScope.launch {
            // The flag is checked before the suspending preference read; if either check fails,
            // the coroutine returns without setting the flag, so a later call tries again.
            if (wakeupRegistered || !PreferencesRepository(app).wakeupEnabled.first()) return@launch
            if (!OperationGuard(app).check(requireWakeup = true, isActivated = app.activationManager.isActivated.first())) return@launch
            wakeupRegistered = true
            val voiceController = VoiceController.getInstance(app)
            voiceController.startWakeup {
                voiceController.startVoiceInput { text ->
                    if (text.isNotBlank()) app.agentRuntime.startTask(text)
                }
            }
        }
    }

    fun unregisterWakeupListener() {
        if (!wakeupRegistered) return
        wakeupRegistered = false
        // Does nothing unless a registration actually went through, so calling it twice stops
        // wakeup once.
        VoiceController.getInstance(app).stopWakeup()
    }
}
