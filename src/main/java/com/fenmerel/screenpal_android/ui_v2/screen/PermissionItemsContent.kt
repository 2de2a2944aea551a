/*
 * Lays out the permission rows of the settings screen in the caller's column, with a thin faint
 * divider between each pair of rows. Overlay, accessibility, microphone and battery optimization
 * go through PermissionItem, each with a title, a description, a granted flag and a tap action.
 * Autostart is built inline as a text column plus a button and shows no granted state. Granted
 * flags come from uiState, except overlay, which reads the caller-owned canDrawOverlays. Taps only
 * open settings screens or start a permission request, and this function reads no result back
 * itself.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import com.fenmerel.screenpal_android.util.AutostartHelper
import com.fenmerel.screenpal_android.util.BackgroundPermissionChecker

/**
 * V2 设置：权限项内容。
 */
@Composable
internal fun ColumnScope.PermissionItemsContent(
    canDrawOverlays: MutableState<Boolean>,
    openOverlayPermissionSettings: () -> Unit,
    openAccessibilitySettings: () -> Unit,
    requestAudioPermission: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    uiState: State<SettingsUiState>
) {
    // stringResource resolves against the current configuration, so these titles follow the device
    // language.
    val overlayTitle = stringResource(R.string.display_over_other_apps)
    val overlayDescription = stringResource(R.string.display_overlay_subtitle)
    // Reading canDrawOverlays.value here subscribes this composable to that state, so when the
    // caller updates it (for example after the user returns from settings), this row recomposes.
    PermissionItem(
        overlayTitle,
        overlayDescription,
        canDrawOverlays.value,
        openOverlayPermissionSettings,
    )
    // This 0.5 dp divider uses outlineVariant at 30% alpha and is repeated after every row but the
    // last. All four copies must be edited together to keep them matching.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
    )
    val accessibilityTitle = stringResource(R.string.accessibility_service)
    val accessibilityDescription = stringResource(R.string.accessibility_subtitle)
    // Reading uiState.value during composition means any change to the settings state recomposes
    // this whole column.
    val isAccessibilityEnabled = uiState.value.isAccessibilityEnabled
    PermissionItem(
        accessibilityTitle,
        accessibilityDescription,
        isAccessibilityEnabled,
        openAccessibilitySettings,
    )
    HorizontalDivider(
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the button leaves free, so long descriptions
        // wrap instead of pushing the button out of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            val autostartTitle = stringResource(R.string.autostart_permission)
            Text(
                text = autostartTitle,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            val autostartDescription = stringResource(R.string.autostart_subtitle)
            Text(
                text = autostartDescription,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // context is passed straight to the helper at tap time rather than through a
        // caller-supplied lambda like the rows above.
        TextButton(
            onClick = { AutostartHelper.openAutostartSettings(context) },
        ) {
            // This label is a literal string, unlike the resource strings used for the titles.
            Text("去设置")
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
    )
    val microphoneTitle = stringResource(R.string.microphone_permission)
    val microphoneDescription = stringResource(R.string.microphone_subtitle)
    val isEnabled = uiState.value.isRecordAudioGranted
    // The launcher is given the permission name and sends its Boolean result to the callback the
    // caller registered. This row shows isRecordAudioGranted from uiState, not that result.
    PermissionItem(
        microphoneTitle,
        microphoneDescription,
        isEnabled,
        { requestAudioPermission.launch("android.permission.RECORD_AUDIO") },
    )
    HorizontalDivider(
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
    )
    // 忽略电池优化权限引导
    val isIgnoringBattery = uiState.value.isIgnoringBatteryOptimizations
    // Title and description here are literals rather than string resources, so they do not change
    // with the device language.
    PermissionItem(
        "忽略电池优化",
        "建议加入白名单以提升后台稳定性",
        isIgnoringBattery,
        { BackgroundPermissionChecker.requestIgnoreBatteryOptimizations(context) },
    )
}
