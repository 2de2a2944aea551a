/*
 * Marks the run as stopped, filling in the end time if it is still unset.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun runTestStop(
    isRunning: MutableState<Boolean>,
    endMs: MutableLongState,
    startMs: MutableLongState,
) {
    isRunning.value = false
    // Keeps an end time already set by finish or error, and needs a recorded start.
    if (endMs.longValue == 0L && startMs.longValue != 0L) {
        endMs.longValue = System.currentTimeMillis()
    }
}
