/*
 * Closes a failed run: refreshes model status, stamps the end time and returns to the first tab.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun runTestError(
    e: Exception,
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    endMs: MutableLongState,
    status: MutableState<String>,
    selectedTabIndex: MutableState<Int>,
) {
    refreshModelStatus(context, isDownloaded, isLoaded)
    endMs.longValue = System.currentTimeMillis()
    // Uses a generic failure text when the exception carries no message.
    status.value = e.message ?: "运行失败"
    selectedTabIndex.value = 0
}
