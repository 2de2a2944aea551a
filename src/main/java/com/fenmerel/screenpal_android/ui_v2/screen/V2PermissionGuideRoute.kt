/*
 * Shows the first-launch permission guide: a scrolling column that lists four permissions, each
 * with its string resources, followed by two buttons. Neither button requests a permission. Each
 * simply calls the callback the caller passed in.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R

/**
 * 首次启动的权限引导页：列出代操作手机所需的权限及用途。
 * 两个按钮都只表示引导已看过，真正的授权在设置页的权限项中完成。
 */
@Composable
fun V2PermissionGuideRoute(
    onContinue: () -> Unit,
    onAcknowledge: () -> Unit,
) {
    // verticalScroll comes before padding in the modifier chain, so the 24 dp padding scrolls with
    // the content instead of staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("欢迎使用", style = MaterialTheme.typography.headlineMedium)
        Text(
            "我需要以下权限才能替你操作手机，可以稍后在「设置」中逐项开启：",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only the resource ids are passed in. GuideItem resolves them with stringResource, so the
        // text follows the app's locale.
        GuideItem(R.string.accessibility_service, R.string.accessibility_subtitle)
        GuideItem(R.string.display_over_other_apps, R.string.display_overlay_subtitle)
        GuideItem(R.string.microphone_permission, R.string.microphone_subtitle)
        GuideItem(R.string.autostart_permission, R.string.autostart_subtitle)
        Spacer(Modifier.height(12.dp))
        // The filled button and the outlined button differ only in emphasis and in which callback
        // they call. Any difference in effect lies with the caller.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("继续") }
        OutlinedButton(onClick = onAcknowledge, modifier = Modifier.fillMaxWidth()) { Text("我知道了") }
    }
}

/**
 * title and subtitle are string resource ids, not text. Passing any other Int fails when
 * stringResource resolves it.
 */
@Composable
private fun GuideItem(title: Int, subtitle: Int) {
    Column {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(subtitle),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
