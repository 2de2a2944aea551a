/*
 * Marks the run as stopped and records its end time.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

fun stopRunTimer(
    isRunning: MutableState<Boolean>,
    endMs: MutableLongState,
    startMs: MutableLongState
) {
    isRunning.value = false
    // End time is set only if unset and a start exists, so repeated stops keep the first end time.
    if (endMs.value == 0L && startMs.value != 0L) {
        endMs.value = System.currentTimeMillis()
    }
}
