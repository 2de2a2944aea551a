/*
 * Refreshes the download and load flags, then sets a fixed status message, following the same flow
 * as the load-failure path.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

fun showModelNotDownloaded(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>,
) {
    refreshModelStatus(context, isDownloaded, isLoaded)
    status.value = "模型未下载，请先到设置页下载端侧模型"
}
