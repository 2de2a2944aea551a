/*
 * Lays out the settings card rows inside the caller's Column: a version row, a developer block
 * that appears only while uiState reports developer mode, and then contact and agreement rows.
 * Every displayed value is read through uiState.value, so the card recomposes whenever the view
 * model publishes new state. Every change goes through a viewModel method rather than local state,
 * except the tap counter. Agreement text comes back asynchronously: a coroutine calls
 * fetchAgreement, and its callback writes into agreementContent, which the caller owns and
 * observes.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.MainActivity
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.fetchAgreement
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.V2SettingsCardContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    context: Context,
    onOpenOnDeviceTest: () -> Unit,
    agreementContent: MutableState<String>
) {
    // Tapping the version row six times enables developer mode
    var tapCount by remember { mutableIntStateOf(0) }
    // This scope belongs to this composable, so agreement fetches still running when the card
    // leaves composition are cancelled.
    val scope = rememberCoroutineScope()
    InfoItem(
        title = stringResource(R.string.app_version),
        value = uiState.value.appVersion,
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null
        ) {
            // After developer mode is on, further taps are not counted and only repeat the toast.
            if (!uiState.value.isDeveloperModeEnabled) {
                // The counter is kept by remember, so it survives recomposition but starts again
                // from zero if the row leaves composition. There is no time limit, so six taps
                // spread over any interval still count.
                tapCount++
                if (tapCount >= 6) {
                    viewModel.enableDeveloperMode()
                    ToastUtils.show(context, "开发者模式已开启")
                    // Resetting means that if the mode is later switched off, six new taps are
                    // needed to turn it back on.
                    tapCount = 0
                }
            } else {
                ToastUtils.show(context, "开发者模式已开启")
            }
        }
    )

    // The switch that turns developer mode off sits inside this block, so turning it off also
    // hides the switch.
    if (uiState.value.isDeveloperModeEnabled) {
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        // isChecked is fixed to true because this row only exists while the mode is on. The only
        // effective toggle is to false, which hides the block.
        SwitchItem(
            title = stringResource(R.string.developer_mode),
            subtitle = "",
            isChecked = true,
            onCheckedChange = { viewModel.updateDeveloperMode(it) }
        )

        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        SwitchItem(
            title = "启动UI树优先",
            subtitle = "开启后仅注入剪枝UI树，不附带截图",
            isChecked = uiState.value.isUiTreeFirstEnabled,
            onCheckedChange = { viewModel.updateUiTreeFirstEnabled(it) }
        )

        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        // If the accessibility service has no live instance, nothing is dumped, but the toast is
        // still shown.
        LinkItem(title = "打印当前UI树(全量)", onClick = {
            ScreenPalAccessibilityService.instance?.dumpCurrentUiTree()
            ToastUtils.show(context, "已打印UI树日志：UiTreeFullDump/UiTreeDiag")
        })

        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        LinkItem(title = "端侧模型测试", onClick = onOpenOnDeviceTest)

        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        LinkItem(
            title = "进入旧版UI",
            onClick = {
                context.startActivity(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OLD_UI, true))
            }
        )

        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        // The switch cannot be changed until the view model reports that the model is downloaded.
        SwitchItem(
            title = "端侧意图判别",
            subtitle = "使用端侧模型判断：操作任务 / 知识问答 / 闲聊",
            isChecked = uiState.value.isOnDeviceIntentRouterEnabled,
            isEnabled = uiState.value.onDeviceModelDownloaded,
            onCheckedChange = { viewModel.updateOnDeviceIntentRouterEnabled(it) }
        )
        InfoItem(
            title = "端侧模型",
            value = if (uiState.value.onDeviceModelDownloaded) "已下载" else "未下载"
        )
        // The button is disabled while a download runs, so a second download cannot be started on
        // top of it.
        Button(
            onClick = { viewModel.downloadOnDeviceModelAndTest() },
            enabled = !uiState.value.onDeviceDownloading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                if (uiState.value.onDeviceDownloading) {
                    // A total of zero means the size is unknown, so only the plain text is shown
                    // and no division by zero happens.
                    if (uiState.value.onDeviceDownloadTotalBytes > 0L) {
                        // For example, 30,000,000 of 120,000,000 bytes gives 25%. coerceIn keeps
                        // the shown value between 0 and 100 even if the downloaded count passes
                        // the total.
                        val progress = ((uiState.value.onDeviceDownloadedBytes.toFloat() /
                            uiState.value.onDeviceDownloadTotalBytes.toFloat()) * 100f)
                        "下载中... ${progress.toInt().coerceIn(0, 100)}%"
                    } else {
                        "下载中..."
                    }
                } else {
                    "开启并下载模型"
                }
            )
        }
        // The test output line is left out entirely until the output has non-blank text.
        if (uiState.value.onDeviceHelloTestOutput.isNotBlank()) {
            Text(
                text = "hello测试输出：${uiState.value.onDeviceHelloTestOutput}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    }

    // This divider is always drawn, so the contact row stays separated whether or not the
    // developer block is shown.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    InfoItem(title = stringResource(R.string.contact_us), value = "contact@mail.example", showChevron = true)

    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    // The "privacy" key selects which agreement to load. The result replaces
    // agreementContent.value whenever the callback runs.
    LinkItem(
        title = stringResource(R.string.privacy_policy),
        onClick = { scope.launch { viewModel.fetchAgreement("privacy") { agreementContent.value = it } } }
    )

    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    // Works the same way as the privacy row, but passes the "agreement" key.
    LinkItem(
        title = stringResource(R.string.user_agreement),
        onClick = { scope.launch { viewModel.fetchAgreement("agreement") { agreementContent.value = it } } }
    )
}
