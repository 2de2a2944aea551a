/*
 * Mirrors ActivationManager's activation flag into the service's state and panel UI. When
 * activation turns false during a running task, it shows a long toast and stops the agent task.
 */
package com.fenmerel.screenpal_android.overlay

import android.widget.Toast
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.manager.ActivationManager
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.flow.collectLatest

internal suspend fun FloatingAssistantService.bindActivationStatus(activationManager: ActivationManager) {
    // collectLatest returns only when the flow completes. A new value cancels any unfinished
    // handling of the previous one.
    activationManager.isActivatedState.collectLatest { isActivated ->
        stateManager.setActivationStatus(isActivated)
        panelManager.updateActivationUi(isActivated)
        // Losing activation while a task runs stops the task
        if (!isActivated && stateManager.state.value.isTaskRunning) {
            val msg = getString(R.string.activation_expired_task_stopped)
            ToastUtils.show(this, msg, Toast.LENGTH_LONG)
            (application as ScreenPalApplication).agentRuntime.stopTask()
        }
    }
}
