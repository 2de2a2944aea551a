/*
 * Returned from a DisposableEffect block, it detaches the given observer from the owner's
 * lifecycle once the effect leaves composition.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
