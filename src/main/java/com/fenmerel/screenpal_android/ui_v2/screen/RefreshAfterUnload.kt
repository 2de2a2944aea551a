/*
 * After an unload, re-reads the download and load flags through the supplied callback, then sets a
 * fixed status text.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context

import androidx.compose.runtime.MutableState

internal fun refreshAfterUnload(
    context: Context,
    isDownloadedState: MutableState<Boolean>,
    isLoadedState: MutableState<Boolean>,
    statusState: MutableState<String>,
    refreshModelStatus: (Context, MutableState<Boolean>, MutableState<Boolean>) -> Unit,
) {
    refreshModelStatus(context, isDownloadedState, isLoadedState)
    // Written after the refresh call, so this status text is the last update.
    statusState.value = "模型已卸载"
}
