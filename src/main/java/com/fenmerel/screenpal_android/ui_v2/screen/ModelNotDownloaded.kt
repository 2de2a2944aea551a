/*
 * Like modelLoadFailed, but the status message asks the user to download the on-device model in
 * settings first.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun modelNotDownloaded(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>,
) {
    refreshModelStatus(context, isDownloaded, isLoaded)
    status.value = "模型未下载，请先到设置页下载端侧模型"
}
