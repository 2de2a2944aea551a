/*
 * Backs the settings screen by mirroring stored preferences, activation state and
 * accessibility-service state into one StateFlow of SettingsUiState. Each preference flow is
 * collected in viewModelScope by its own FlowCollector, which replaces the state with a copy that
 * changes one or two fields. The update methods never touch uiState directly: they save to the
 * repository, and the screen's state changes only through the matching collector. Device info,
 * preference collection and permission status are set up once in init, and permission status can
 * be re-read on demand. The on-device model download streams byte progress into the state, then
 * runs a hello test, and turns on intent routing only after both succeed.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager
import com.fenmerel.screenpal_android.core.voice.VoiceprintManager
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.util.AccessibilityServiceHelper
import com.fenmerel.screenpal_android.util.BackgroundPermissionChecker
import com.fenmerel.screenpal_android.util.DeviceUtils
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 设置页 ViewModel：loadSettings 把各项偏好经对应的 collector 写入 [uiState]；另外负责
 * 权限状态、激活校验、开发者选项、唤醒开关以及端侧模型的下载与 hello 测试。
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single repository instance: every collector in loadSettings reads from it, and every update
     * method writes through it.
     */
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * The cast requires the Application to be ScreenPalApplication; any other type throws
     * ClassCastException when the ViewModel is created.
     */
    internal val activationManager = (application as ScreenPalApplication).activationManager
    /**
     * Internal so the voiceprint collector can re-read enrollment on each emission.
     */
    internal val voiceprintManager = VoiceprintManager(application)
    /** 由后台地址 collector 按当前地址重建。 */
    internal var backendClient: BackendClient? = null

    /**
     * Internal so the collector classes can replace the state; screens see only the read-only
     * uiState below.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Device info is written synchronously first, then the collectors are launched, then
     * permissions are read, so version and device id are already in the state when init returns.
     */
    init {
        loadDeviceInfo()
        loadSettings()
        refreshPermissionStatus()
    }

    /**
     * Each call launches a separate coroutine in viewModelScope that collects until the ViewModel
     * is cleared; the order of the calls does not decide which field is filled first.
     */
    private fun <T> collectInto(flow: Flow<T>, collector: FlowCollector<T>) {
        viewModelScope.launch { flow.collect(collector) }
    }

    /**
     * Emissions from different flows interleave freely, and each collector replaces only its own
     * fields (the voiceprint one also refreshes readiness).
     */
    private fun loadSettings() {
        collectInto(preferencesRepository.activationCode, SettingsViewModelLoadSettingsStep1Collector(this))
        collectInto(preferencesRepository.backendBaseUrl, SettingsViewModelLoadSettings2Collector(this))
        collectInto(preferencesRepository.apiKey, SettingsViewModelApiKeyCollector(this))
        collectInto(preferencesRepository.modelName, SettingsViewModelModelNameCollector(this))
        collectInto(preferencesRepository.maxContextRounds, SettingsViewModelMaxContextRoundsCollector(this))
        collectInto(preferencesRepository.maxExecutionSteps, SettingsViewModelMaxExecutionStepsCollector(this))
        collectInto(preferencesRepository.wakeWord, SettingsViewModelWakeWordCollector(this))
        collectInto(preferencesRepository.asrUrl, SettingsViewModelAsrUrlCollector(this))
        collectInto(preferencesRepository.asrApiKey, SettingsViewModelAsrApiKeyCollector(this))
        collectInto(preferencesRepository.asrModel, SettingsViewModelAsrModelCollector(this))
        collectInto(preferencesRepository.volcengineApiKey, SettingsViewModelVolcengineApiKeyCollector(this))
        collectInto(preferencesRepository.ttsEnabled, SettingsViewModelTtsEnabledCollector(this))
        collectInto(preferencesRepository.floatingAssistantEnabled, SettingsViewModelFloatingAssistantEnabledCollector(this))
        collectInto(preferencesRepository.ttsProvider, SettingsViewModelTtsProviderCollector(this))
        collectInto(preferencesRepository.wakeupEnabled, SettingsViewModelWakeupEnabledCollector(this))
        collectInto(preferencesRepository.developerModeEnabled, SettingsViewModelDeveloperModeEnabledCollector(this))
        collectInto(preferencesRepository.uiTreeFirstEnabled, SettingsViewModelUiTreeFirstEnabledCollector(this))
        collectInto(preferencesRepository.onDeviceIntentRouterEnabled, SettingsViewModelOnDeviceIntentRouterEnabledCollector(this))
        collectInto(preferencesRepository.configVersion, SettingsViewModelConfigVersionCollector(this))
        collectInto(preferencesRepository.aliyunVoice, SettingsViewModelAliyunVoiceCollector(this))
        collectInto(preferencesRepository.language, SettingsViewModelLanguageCollector(this))
        collectInto(preferencesRepository.asrType, SettingsViewModelAsrTypeCollector(this))
        collectInto(preferencesRepository.voiceprintEnabled, SettingsViewModelVoiceprintEnabledCollector(this))
        collectInto(preferencesRepository.voiceprintThreshold, SettingsViewModelVoiceprintThresholdCollector(this))
        // Activation state comes from the activation manager rather than from stored preferences.
        collectInto(activationManager.isActivated, SettingsViewModelLoadSettings25Collector(this))
        // 未保存到期日时按空串处理，显示为“未知”
        collectInto(activationManager.activationExpiryDate.map { it.orEmpty() }, SettingsViewModelLoadSettings26Collector(this))
        // The accessibility service's own running state is collected as well, alongside the
        // on-demand check in checkAccessibilityService.
        collectInto(ScreenPalAccessibilityService.runningState, AccessibilityStateCollector(this))
    }

    /**
     * Version falls back two ways: a null versionName gives an empty string, while a failed
     * package lookup gives the localized unknown text; a failing device-id lookup gives an empty
     * id.
     */
    private fun loadDeviceInfo() {
        val app = getApplication<Application>()
        val version = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            app.getString(R.string.unknown)
        }
        val deviceId = runCatching { DeviceUtils.getDeviceId(app) }.getOrDefault("")
        // Written with update so both fields land in one atomic state change.
        _uiState.update { it.copy(appVersion = version, deviceId = deviceId) }
    }

    /**
     * 先向后台同步设备的授权状态（网络失败时保留本地状态），再按本地保存的到期日校验；
     * 两步都只会关闭激活，不会开启。
     */
    suspend fun checkActivationStatus() {
        // Skipped while backendClient is still null, so only the local expiry check runs in that
        // case.
        backendClient?.let { activationManager.fetchRemoteActivationStatus(it) }
        activationManager.checkActivationStatus()
    }

    /** 无障碍服务需在系统设置中开启且正在运行才算可用。 */
    fun checkAccessibilityService() {
        val app = getApplication<Application>()
        // && short-circuits, so isServiceRunning is consulted only when the service is enabled in
        // system settings.
        val enabled = AccessibilityServiceHelper.isAccessibilityServiceEnabled(app) &&
            AccessibilityServiceHelper.isServiceRunning()
        _uiState.update { it.copy(isAccessibilityEnabled = enabled) }
    }

    /** 重新读取各项权限与端侧模型文件状态；页面回到前台时调用。 */
    fun refreshPermissionStatus() {
        val app = getApplication<Application>()
        // Runs first and performs its own state update; the update below carries that flag forward
        // while setting the remaining three fields.
        checkAccessibilityService()
        val audioGranted = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        _uiState.update {
            it.copy(
                isRecordAudioGranted = audioGranted,
                isIgnoringBatteryOptimizations = BackgroundPermissionChecker.isIgnoringBatteryOptimizations(app),
                onDeviceModelDownloaded = OnDeviceQwenExecutorManager.isModelDownloaded(app)
            )
        }
    }

    /** 连点版本号后开启开发者模式。 */
    fun enableDeveloperMode() {
        // Goes through updateDeveloperMode, whose enabling branch leaves the intent-router
        // preference as it was.
        updateDeveloperMode(true)
    }

    /** 关闭开发者模式时一并关闭端侧意图判别，其开关只在开发者选项中可见。 */
    fun updateDeveloperMode(enabled: Boolean) {
        viewModelScope.launch {
            preferencesRepository.saveDeveloperModeEnabled(enabled)
            // Saved after the developer-mode flag in the same coroutine; turning developer mode on
            // writes nothing else.
            if (!enabled) preferencesRepository.saveOnDeviceIntentRouterEnabled(false)
        }
    }

    fun updateUiTreeFirstEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.saveUiTreeFirstEnabled(enabled) }
    }

    fun updateOnDeviceIntentRouterEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.saveOnDeviceIntentRouterEnabled(enabled) }
    }

    /** 开启时由调用方先经 OperationGuard 校验（API Key 与激活）。 */
    fun updateWakeupEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.saveWakeupEnabled(enabled) }
    }

    /** 朗读使用的语音包（TtsProvider.value）。 */
    fun updateTtsProvider(provider: String) {
        viewModelScope.launch { preferencesRepository.saveTtsProvider(provider) }
    }

    /** 语音包音色（AliyunVoice.value）。 */
    fun updateAliyunVoice(voice: String) {
        viewModelScope.launch { preferencesRepository.saveAliyunVoice(voice) }
    }

    /** 声纹验证开关；每次保存后 collector 会重新读取是否已注册声纹。 */
    fun updateVoiceprintEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.saveVoiceprintEnabled(enabled) }
    }

    /**
     * 下载端侧模型（断点续传，按当前文件报告进度），下载完成后加载模型跑 hello 测试并显示输出，
     * 测试通过后开启端侧意图判别。下载中重复点击不会再次开始。
     */
    fun downloadOnDeviceModelAndTest() {
        // Reads the flag before launching; a call made while the flag is set returns without
        // starting another download.
        if (_uiState.value.onDeviceDownloading) return
        val app = getApplication<Application>()
        viewModelScope.launch {
            // Progress and the previous hello output are reset so the screen does not show numbers
            // from an earlier run.
            _uiState.update {
                it.copy(
                    onDeviceDownloading = true,
                    onDeviceDownloadedBytes = 0L,
                    onDeviceDownloadTotalBytes = 0L,
                    onDeviceHelloTestOutput = ""
                )
            }
            try {
                // Each progress callback replaces both counters, and an unknown total is shown as
                // 0; for example, bytesRead 5000 with totalBytes null gives 5000 downloaded of 0.
                OnDeviceQwenExecutorManager.downloadModel(app) { progress ->
                    _uiState.update {
                        it.copy(
                            onDeviceDownloadedBytes = progress.bytesRead,
                            onDeviceDownloadTotalBytes = progress.totalBytes ?: 0L
                        )
                    }
                }
                _uiState.update {
                    // Downloaded status is re-read through isModelDownloaded rather than assumed
                    // true after downloadModel returns.
                    it.copy(onDeviceDownloading = false, onDeviceModelDownloaded = OnDeviceQwenExecutorManager.isModelDownloaded(app))
                }
                val output = OnDeviceQwenExecutorManager.testHello(app)
                _uiState.update { it.copy(onDeviceHelloTestOutput = output) }
                // Intent routing is enabled only when the download and the hello test have both
                // returned without throwing.
                preferencesRepository.saveOnDeviceIntentRouterEnabled(true)
            } catch (e: Exception) {
                // Any exception from the download, the test or the preference save lands here; the
                // download flag is cleared and the model status re-read, so a model that finished
                // downloading before a failed test still shows as downloaded.
                android.util.Log.e("SettingsViewModel", "On-device model download or test failed", e)
                _uiState.update {
                    it.copy(onDeviceDownloading = false, onDeviceModelDownloaded = OnDeviceQwenExecutorManager.isModelDownloaded(app))
                }
                ToastUtils.show(app, "端侧模型下载或测试失败：${e.message}")
            }
        }
    }
}
