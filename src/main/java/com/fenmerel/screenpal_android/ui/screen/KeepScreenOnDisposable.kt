/*
 * Returned as a Compose effect result, so leaving the composition undoes the keep-screen-on window
 * flag.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(internal val window: Window?) : DisposableEffectResult {
    // Clears the keep-screen-on flag when the effect leaves.
    override fun dispose() {
        // A null window leaves nothing to clear, so disposal does nothing.
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
