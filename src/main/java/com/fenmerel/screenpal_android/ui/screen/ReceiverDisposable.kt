/*
 * Ends the Compose disposable effect by unregistering the insert-completed receiver from the
 * context it was given.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val context: Context,
    private val receiver: InsertCompletedReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
