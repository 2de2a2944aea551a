/*
 * Passes the download and load flags to refreshModelStatus, then overwrites the status text with a
 * load-failure message.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun modelLoadFailed(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>,
) {
    refreshModelStatus(context, isDownloaded, isLoaded)
    status.value = "模型加载失败"
}
