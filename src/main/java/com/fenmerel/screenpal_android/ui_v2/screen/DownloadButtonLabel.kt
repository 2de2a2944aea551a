/*
 * Chooses the text for the on-device model download button from the settings state and shows it in
 * a Text inside the caller's row.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState

/**
 * 设置页 V2 — 端侧模型下载按钮的文案。
 */
@Composable
internal fun RowScope.DownloadButtonLabel(uiState: State<SettingsUiState>) {
    val isDownloading = uiState.value.onDeviceDownloading
    val isDownloaded = uiState.value.onDeviceModelDownloaded
    val percent = uiState.value.onDeviceDownloadPercent
    // Downloading is checked first, so a re-download in progress shows progress: a percent of 42
    // renders as 下载中 42%. Otherwise a downloaded model gets the re-download label, and anything
    // else gets the first-download label.
    val label = if (isDownloading) {
        "下载中 $percent%"
    } else if (isDownloaded) {
        "重新下载并测试"
    } else {
        "下载端侧模型并测试"
    }
    Text(
        text = label,
    )
}
