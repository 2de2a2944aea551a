package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.config.AliyunVoice
import com.fenmerel.screenpal_android.config.TtsProvider
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.activateDevice
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SettingsViewModel
import com.fenmerel.screenpal_android.util.AccessibilityServiceHelper
import com.fenmerel.screenpal_android.util.OperationGuard
import kotlinx.coroutines.launch

/**
 * V2 设置页（路由 settings）：权限、激活、模型配置、功能开关与关于五组卡片。
 * 文本项与开关由 V2SettingsViewModel 保存；权限、激活、唤醒、开发者选项与端侧模型
 * 由 SettingsViewModel 处理。页面回到前台时重新读取各项权限。
 */
@Composable
fun V2SettingsRoute(
    onBack: () -> Unit,
    onOpenOnDeviceTest: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: SettingsViewModel = viewModel()
    val v2ViewModel: V2SettingsViewModel = viewModel()
    val uiState = viewModel.uiState.collectAsState()
    val v2UiState by v2ViewModel.uiState.collectAsState()
    val operationGuard = remember(context) { OperationGuard(context) }

    val canDrawOverlays = remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    val agreementContent = remember { mutableStateOf("") }
    val activationCode = remember { mutableStateOf("") }
    val showVoiceSelection = remember { mutableStateOf(false) }
    val showVoiceprintEnrollment = remember { mutableStateOf(false) }
    val requestAudioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.refreshPermissionStatus() }

    LifecycleResumeEffect(Unit) {
        canDrawOverlays.value = Settings.canDrawOverlays(context)
        viewModel.refreshPermissionStatus()
        v2ViewModel.refreshSystemStatus()
        onPauseOrDispose { }
    }

    Scaffold(
        topBar = { V2ScreenTopBar(title = stringResource(R.string.settings_title), onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsSection(stringResource(R.string.permission_management)) {
                PermissionItemsContent(
                    canDrawOverlays = canDrawOverlays,
                    openOverlayPermissionSettings = {
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    openAccessibilitySettings = { AccessibilityServiceHelper.goToAccessibilitySettings(context) },
                    requestAudioPermission = requestAudioPermission,
                    context = context,
                    uiState = uiState
                )
            }

            SettingsSection(stringResource(R.string.activate)) {
                InfoItem(title = stringResource(R.string.device_id), value = uiState.value.deviceId)
                InfoItem(title = stringResource(R.string.status), value = uiState.value.activationStatus)
                if (uiState.value.isActivated) {
                    InfoItem(title = stringResource(R.string.expiration_time), value = uiState.value.expiryDate)
                }
                OutlinedTextField(
                    value = activationCode.value,
                    onValueChange = { activationCode.value = it },
                    label = { Text(stringResource(R.string.activation_code_title)) },
                    placeholder = { Text(stringResource(R.string.activation_code_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = {
                        val code = activationCode.value.trim()
                        val client = viewModel.backendClient ?: BackendClient(context, uiState.value.backendUrl)
                        scope.launch { viewModel.activateDevice(code, client) }
                    },
                    enabled = activationCode.value.isNotBlank() && !uiState.value.isActivationInProgress,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                ) {
                    Text(stringResource(R.string.activate))
                }
                uiState.value.activationResult?.let { result ->
                    Text(
                        text = result,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }

            SettingsSection(stringResource(R.string.model_config)) {
                OutlinedTextField(
                    value = v2UiState.apiKey,
                    onValueChange = { v2ViewModel.updateApiKey(it) },
                    label = { Text(stringResource(R.string.api_key)) },
                    placeholder = { Text(stringResource(R.string.enter_api_key)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = v2UiState.backendBaseUrl,
                    onValueChange = { v2ViewModel.updateBackendBaseUrl(it) },
                    label = { Text(stringResource(R.string.base_url)) },
                    placeholder = { Text(stringResource(R.string.enter_base_url)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = v2UiState.maxContextRounds.toString(),
                    onValueChange = { text -> text.toIntOrNull()?.let { v2ViewModel.updateMaxContextRounds(it) } },
                    label = { Text(stringResource(R.string.max_context_rounds)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // 空表示不限步数（Int.MAX_VALUE）
                OutlinedTextField(
                    value = if (v2UiState.maxExecutionSteps == Int.MAX_VALUE) "" else v2UiState.maxExecutionSteps.toString(),
                    onValueChange = { text ->
                        if (text.isBlank()) v2ViewModel.updateMaxExecutionSteps(Int.MAX_VALUE)
                        else text.toIntOrNull()?.let { v2ViewModel.updateMaxExecutionSteps(it) }
                    },
                    label = { Text(stringResource(R.string.max_execution_steps)) },
                    placeholder = { Text(stringResource(R.string.no_limit)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = v2UiState.wakeWord,
                    onValueChange = { v2ViewModel.updateWakeWord(it) },
                    label = { Text(stringResource(R.string.wake_word)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { v2ViewModel.saveTextSettings() },
                    enabled = !v2UiState.isSaving,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                ) {
                    Text(stringResource(R.string.save))
                }
                v2UiState.message?.let { message ->
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }

            SettingsSection(stringResource(R.string.function_settings)) {
                SwitchItem(
                    title = stringResource(R.string.voice_broadcast),
                    subtitle = stringResource(R.string.voice_broadcast_subtitle),
                    isChecked = v2UiState.isTtsEnabled,
                    onCheckedChange = { v2ViewModel.toggleTts(it) }
                )
                SettingsDivider()
                SwitchItem(
                    title = stringResource(R.string.floating_assistant),
                    subtitle = stringResource(R.string.floating_assistant_subtitle),
                    isChecked = v2UiState.isFloatingAssistantEnabled,
                    onCheckedChange = { v2ViewModel.toggleFloatingAssistant(it) }
                )
                SettingsDivider()
                // 开启唤醒需先通过激活与 API Key 校验；关闭不受限制
                SwitchItem(
                    title = stringResource(R.string.voice_wakeup),
                    subtitle = stringResource(R.string.voice_wakeup_subtitle),
                    isChecked = uiState.value.isWakeupEnabled,
                    onCheckedChange = { enabled ->
                        if (enabled) {
                            scope.launch { checkWakeupEnabled(operationGuard, viewModel, uiState) }
                        } else {
                            viewModel.updateWakeupEnabled(false)
                        }
                    }
                )
                SettingsDivider()
                val ttsProvider = TtsProvider.fromValue(uiState.value.ttsProvider.orEmpty())
                Text(
                    text = stringResource(R.string.voice_package),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TtsProvider.entries.forEach { provider ->
                        FilterChip(
                            selected = ttsProvider == provider,
                            onClick = { viewModel.updateTtsProvider(provider.value) },
                            label = { Text(stringResource(provider.labelResId)) }
                        )
                    }
                }
                // 音色只用于阿里云语音包
                if (ttsProvider == TtsProvider.ALIYUN) {
                    InfoItem(
                        title = stringResource(R.string.voice_package_aliyun_voice),
                        value = AliyunVoice.fromValue(uiState.value.aliyunVoice).label,
                        modifier = Modifier.clickable { showVoiceSelection.value = true },
                        showChevron = true
                    )
                }
                SettingsDivider()
                InfoItem(
                    title = stringResource(R.string.voiceprint_registration),
                    value = stringResource(
                        if (uiState.value.voiceprintReady) R.string.voiceprint_enrolled else R.string.voiceprint_not_enrolled
                    ),
                    modifier = Modifier.clickable { showVoiceprintEnrollment.value = true },
                    showChevron = true
                )
                SettingsDivider()
                // 声纹验证需先注册声纹
                SwitchItem(
                    title = stringResource(R.string.voiceprint_verification),
                    subtitle = stringResource(R.string.voiceprint_verification_subtitle),
                    isChecked = uiState.value.voiceprintEnabled,
                    isEnabled = uiState.value.voiceprintReady,
                    onCheckedChange = { viewModel.updateVoiceprintEnabled(it) }
                )
                SettingsDivider()
                Text(
                    text = stringResource(R.string.language),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = v2UiState.language == "zh",
                        onClick = { v2ViewModel.updateLanguage("zh") },
                        label = { Text(stringResource(R.string.language_zh)) }
                    )
                    FilterChip(
                        selected = v2UiState.language == "en",
                        onClick = { v2ViewModel.updateLanguage("en") },
                        label = { Text(stringResource(R.string.language_en)) }
                    )
                }
            }

            SettingsSection(stringResource(R.string.about)) {
                V2SettingsCardContent(
                    uiState = uiState,
                    viewModel = viewModel,
                    context = context,
                    onOpenOnDeviceTest = onOpenOnDeviceTest,
                    agreementContent = agreementContent
                )
            }
        }
    }

    if (showVoiceSelection.value) {
        VoiceSelectionDialog(
            currentVoice = uiState.value.aliyunVoice,
            onVoiceSelected = { viewModel.updateAliyunVoice(it) },
            onDismiss = { showVoiceSelection.value = false }
        )
    }
    // 注册完成后开启声纹验证
    if (showVoiceprintEnrollment.value) {
        VoiceprintEnrollmentDialog(
            wakeWord = uiState.value.wakeWord,
            onComplete = {
                showVoiceprintEnrollment.value = false
                viewModel.updateVoiceprintEnabled(true)
            },
            onDismiss = { showVoiceprintEnrollment.value = false }
        )
    }

    // 隐私政策 / 用户协议
    if (agreementContent.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { agreementContent.value = "" },
            text = {
                Text(
                    text = agreementContent.value,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.verticalScroll(rememberScrollState())
                )
            },
            confirmButton = {
                TextButton(onClick = { agreementContent.value = "" }) {
                    Text(stringResource(R.string.close))
                }
            }
        )
    }
}

/** 带标题的设置卡片。 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp)
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), content = content)
    }
}

@Composable
private fun SettingsDivider() {
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
}
