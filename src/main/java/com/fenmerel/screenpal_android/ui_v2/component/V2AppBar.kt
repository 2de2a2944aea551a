/*
 * Stateless top bar for the chat screen. Every tap goes straight to a caller callback, and the
 * only value it reads is ttsEnabled, which picks the speaker icon and its label.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R

/** 聊天页顶栏：菜单（打开抽屉）、应用名、朗读开关和设置。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun V2AppBar(
    ttsEnabled: Boolean,
    onMenuClick: () -> Unit,
    onTtsToggle: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // The container uses the background color rather than the default, so the bar matches the
    // screen behind it.
    CenterAlignedTopAppBar(
        title = { Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleMedium) },
        navigationIcon = {
            IconButton(onClick = onMenuClick) { Icon(Icons.Default.Menu, contentDescription = "历史记录") }
        },
        actions = {
            IconButton(onClick = onTtsToggle) {
                // The icon shows the current state, while the content description names the action
                // a tap takes. When reading is on, it shows VolumeUp and the description says to
                // turn reading off.
                Icon(
                    if (ttsEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    contentDescription = if (ttsEnabled) "关闭朗读" else "开启朗读",
                )
            }
            IconButton(onClick = onSettingsClick) { Icon(Icons.Default.Settings, contentDescription = "设置") }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}
