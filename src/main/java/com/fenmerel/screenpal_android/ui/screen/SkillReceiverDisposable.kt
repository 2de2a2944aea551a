/*
 * Unregisters a broadcast receiver when the owning DisposableEffect is disposed; instances are
 * returned from the effect's body.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * スキル編集画面で登録した BroadcastReceiver を、DisposableEffect の破棄時に解除する。
 */
class SkillReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // An exception here, for example from a receiver that is not registered, is swallowed.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // 未登録などで解除に失敗しても無視
        }
    }
}
