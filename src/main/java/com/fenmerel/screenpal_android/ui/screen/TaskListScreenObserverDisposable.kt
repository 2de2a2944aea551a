/*
 * Tears down the task screen's lifecycle hooks when its Compose effect is disposed: it removes the
 * observer from the lifecycle owner and unregisters the view model's wakeup listener.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fenmerel.screenpal_android.ui.viewmodel.TaskViewModel

class TaskListScreenObserverDisposable(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
    internal val viewModel: TaskViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.unregisterWakeupListener()
    }
}
