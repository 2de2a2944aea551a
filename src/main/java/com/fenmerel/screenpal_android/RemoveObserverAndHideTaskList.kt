/*
 * Compose disposal result that detaches a lifecycle observer and then hides the floating
 * assistant's task list, so the list does not stay visible after the effect leaves composition.
 */
package com.fenmerel.screenpal_android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService

class RemoveObserverAndHideTaskList(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        FloatingAssistantService.setTaskListVisible(false)
    }
}
