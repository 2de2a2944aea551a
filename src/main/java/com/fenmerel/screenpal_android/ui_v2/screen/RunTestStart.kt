/*
 * Resets state for a new run: clears both outputs, shows the running status, selects the first tab
 * and records the start time.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun runTestStart(
    isRunning: MutableState<Boolean>,
    status: MutableState<String>,
    output: MutableState<String>,
    outputStruct: MutableState<String>,
    selectedTabIndex: MutableState<Int>,
    startMs: MutableLongState,
    endMs: MutableLongState,
) {
    isRunning.value = true
    status.value = "运行中…"
    output.value = ""
    outputStruct.value = ""
    selectedTabIndex.value = 0
    startMs.longValue = System.currentTimeMillis()
    // A zero end time marks the run as unfinished, which runTestStop checks.
    endMs.longValue = 0L
}
