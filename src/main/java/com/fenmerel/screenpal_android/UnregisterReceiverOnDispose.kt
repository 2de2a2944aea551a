/*
 * Compose disposal result that unregisters the recording receiver, which must already be
 * registered on this same context, or Android throws.
 */
package com.fenmerel.screenpal_android

import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

class UnregisterReceiverOnDispose(
    private val context: Context,
    private val broadcastReceiver: RecordingCompletedReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("MainActivity", "Unregistering recording completed broadcast receiver")
        context.unregisterReceiver(broadcastReceiver)
    }
}
