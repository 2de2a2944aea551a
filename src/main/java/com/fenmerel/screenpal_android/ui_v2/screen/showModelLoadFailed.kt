/*
 * Refreshes the download and load flags, then sets a fixed status message for a failed load.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

fun showModelLoadFailed(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>,
) {
    refreshModelStatus(context, isDownloaded, isLoaded)
    status.value = "模型加载失败"
}
