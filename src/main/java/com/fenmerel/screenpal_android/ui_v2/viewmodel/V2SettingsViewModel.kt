/*
 * Holds the settings screen's state in a single StateFlow and connects the screen, the preferences
 * repository and the activation manager. On creation it fills in the app version and device id,
 * checks the system permissions, and starts one collector for each stored preference and each
 * activation flow, handing each collector this view model. Text and number fields change only in
 * memory through the update methods and are written to storage only by saveTextSettings. Switches
 * and language are written at once by their own methods. Saving and activation run in
 * viewModelScope and report progress through isSaving, isActivating and message.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.manager.ActivationManager
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.util.AccessibilityServiceHelper
import com.fenmerel.screenpal_android.util.BackgroundPermissionChecker
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class V2SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each view model builds its own repository from the application context.
     */
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * The cast needs the running Application to be the app's own subclass; any other Application
     * throws ClassCastException while the view model is being built.
     */
    internal val activationManager = (application as ScreenPalApplication).activationManager
    /**
     * When this is null, activateDevice builds a new client on every call. Assigning a client
     * makes activation reuse it instead.
     */
    internal var backendClient: BackendClient? = null

    /**
     * The screen observes only the read-only uiState below. This internal mutable flow is the one
     * written by this class and by anything in the module given access to it.
     */
    internal val _uiState = MutableStateFlow(V2SettingsUiState())
    val uiState: StateFlow<V2SettingsUiState> = _uiState.asStateFlow()

    /**
     * loadDeviceInfo and refreshSystemStatus run synchronously in the constructor, before any
     * collector starts. Each collection below lasts until viewModelScope is cancelled when the
     * view model is cleared.
     */
    init {
        loadDeviceInfo()
        refreshSystemStatus()

        // 监听 API Key
        viewModelScope.launch {
            preferencesRepository.apiKey.collect(V2SettingsViewModelApiKeyCollector(this@V2SettingsViewModel))
        }
        // 监听后端地址
        viewModelScope.launch {
            preferencesRepository.backendBaseUrl.collect(V2SettingsViewModelBackendBaseUrlCollector(this@V2SettingsViewModel))
        }
        // 监听上下文轮数
        viewModelScope.launch {
            preferencesRepository.maxContextRounds.collect(V2SettingsViewModelMaxContextRoundsCollector(this@V2SettingsViewModel))
        }
        // 监听最大执行步数
        viewModelScope.launch {
            preferencesRepository.maxExecutionSteps.collect(V2SettingsViewModelMaxExecutionStepsCollector(this@V2SettingsViewModel))
        }
        // 监听 TTS 开关
        viewModelScope.launch {
            preferencesRepository.ttsEnabled.collect(V2SettingsViewModelTtsEnabledCollector(this@V2SettingsViewModel))
        }
        // 监听悬浮球开关
        viewModelScope.launch {
            preferencesRepository.floatingAssistantEnabled.collect(V2SettingsViewModelFloatingAssistantEnabledCollector(this@V2SettingsViewModel))
        }
        // 监听唤醒开关
        viewModelScope.launch {
            preferencesRepository.wakeupEnabled.collect(V2SettingsViewModelWakeupEnabledCollector(this@V2SettingsViewModel))
        }
        // 监听唤醒词
        viewModelScope.launch {
            preferencesRepository.wakeWord.collect(V2SettingsViewModelWakeWordCollector(this@V2SettingsViewModel))
        }
        // 监听开发者模式
        viewModelScope.launch {
            preferencesRepository.developerModeEnabled.collect(V2SettingsViewModelDeveloperModeEnabledCollector(this@V2SettingsViewModel))
        }
        // 监听树优先开关
        viewModelScope.launch {
            preferencesRepository.uiTreeFirstEnabled.collect(V2SettingsViewModelUiTreeFirstEnabledCollector(this@V2SettingsViewModel))
        }
        // 监听端侧分流开关
        viewModelScope.launch {
            preferencesRepository.onDeviceIntentRouterEnabled.collect(V2SettingsViewModelOnDeviceIntentRouterEnabledCollector(this@V2SettingsViewModel))
        }
        // 监听语言
        viewModelScope.launch {
            preferencesRepository.language.collect(V2SettingsViewModelLanguageCollector(this@V2SettingsViewModel))
        }
        // 监听激活状态
        viewModelScope.launch {
            activationManager.isActivated.collect(V2SettingsViewModelCollector13_1(this@V2SettingsViewModel))
        }
        // 监听过期日期
        viewModelScope.launch {
            // Null expiry values are dropped before the collector, so it never receives null. A
            // date already delivered is not cleared when the expiry later becomes null.
            activationManager.activationExpiryDate.filterNotNull().collect(V2SettingsViewModelCollector14_1(this@V2SettingsViewModel))
        }
    }

    /**
     * The edit stays in memory until saveTextSettings runs. Clearing message hides the result of
     * any earlier save or activation as soon as the user types.
     */
    fun updateApiKey(value: String) {
        _uiState.update { it.copy(apiKey = value, message = null) }
    }

    fun updateBackendBaseUrl(value: String) {
        _uiState.update { it.copy(backendBaseUrl = value, message = null) }
    }

    fun updateMaxContextRounds(value: Int) {
        _uiState.update { it.copy(maxContextRounds = value, message = null) }
    }

    fun updateMaxExecutionSteps(value: Int) {
        _uiState.update { it.copy(maxExecutionSteps = value, message = null) }
    }

    fun updateWakeWord(value: String) {
        _uiState.update { it.copy(wakeWord = value, message = null) }
    }

    /**
     * The state is read before the coroutine is launched, so edits made after this call are not
     * part of this save. The five writes run in order. If one throws, the earlier writes stay
     * stored, the later ones are skipped, and message shows the exception text or the fallback.
     */
    fun saveTextSettings() {
        val state = _uiState.value
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, message = null) }
            try {
                preferencesRepository.saveApiKey(state.apiKey)
                preferencesRepository.saveBackendBaseUrl(state.backendBaseUrl)
                preferencesRepository.saveWakeWord(state.wakeWord)
                preferencesRepository.saveMaxContextRounds(state.maxContextRounds)
                preferencesRepository.saveMaxExecutionSteps(state.maxExecutionSteps)
                _uiState.update { it.copy(isSaving = false, message = "保存成功") }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSaving = false, message = e.message ?: "保存失败") }
            }
        }
    }

    fun activateDevice(code: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isActivating = true, message = null) }
            try {
                // Without an assigned client, the URL comes from the current UI state. That URL
                // may be an edit that saveTextSettings has not yet stored.
                val client = backendClient ?: BackendClient(
                    getApplication(),
                    _uiState.value.backendBaseUrl
                )
                val response = activationManager.activateDevice(client, code)
                // Both checks must pass. For example, a response with code 200 but null data goes
                // to the failure branch and shows response.message, or the activation_failed
                // string when that message is null.
                if (response.code == 200 && response.data != null) {
                    _uiState.update {
                        it.copy(
                            isActivating = false,
                            message = getApplication<Application>().getString(R.string.activated)
                        )
                    }
                    // After success, the activation status is queried again and the permission
                    // flags are re-read, so the screen reflects the new activation.
                    activationManager.checkActivationStatus()
                    refreshSystemStatus()
                } else {
                    _uiState.update {
                        it.copy(
                            isActivating = false,
                            message = response.message ?: getApplication<Application>().getString(R.string.activation_failed)
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isActivating = false,
                        message = e.message ?: getApplication<Application>().getString(R.string.activation_failed)
                    )
                }
            }
        }
    }

    /**
     * A successful write changes nothing in the UI state here. Only a failure writes a message,
     * with "保存失败" as the fallback when the exception has no text. The toggle methods below and
     * updateLanguage follow the same pattern.
     */
    fun toggleTts(enabled: Boolean) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveTtsEnabled(enabled)
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    fun toggleFloatingAssistant(enabled: Boolean) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveFloatingAssistantEnabled(enabled)
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    fun toggleWakeup(enabled: Boolean) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveWakeupEnabled(enabled)
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    fun toggleDeveloperMode(enabled: Boolean) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveDeveloperModeEnabled(enabled)
                // Turning developer mode off also turns the on-device intent router off.
                // runCatching swallows a failure of that second write, so it never replaces the
                // outcome of the developer-mode save.
                if (!enabled) {
                    runCatching { preferencesRepository.saveOnDeviceIntentRouterEnabled(false) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    fun toggleUiTreeFirst(enabled: Boolean) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveUiTreeFirstEnabled(enabled)
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    fun toggleOnDeviceIntentRouter(enabled: Boolean) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveOnDeviceIntentRouterEnabled(enabled)
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    fun updateLanguage(value: String) {
        viewModelScope.launch {
            try {
                preferencesRepository.saveLanguage(value)
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "保存失败") }
            }
        }
    }

    /**
     * The four checks read system state synchronously on the calling thread and overwrite their
     * flags. Only the activation check is launched as a coroutine, so it may finish after this
     * method returns.
     */
    fun refreshSystemStatus() {
        checkAccessibilityService()
        checkRecordAudioPermission()
        checkBatteryOptimization()
        checkOverlayPermission()
        viewModelScope.launch {
            activationManager.checkActivationStatus()
        }
    }

    private fun loadDeviceInfo() {
        // 版本号
        try {
            // Flag 0 asks for the basic package info of this app's own package.
            val packageInfo = getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
            // A null versionName becomes an empty string. Any exception falls back to the
            // localized unknown text instead.
            _uiState.update { it.copy(appVersion = packageInfo.versionName ?: "") }
        } catch (e: Exception) {
            _uiState.update { it.copy(appVersion = getApplication<Application>().getString(R.string.unknown)) }
        }
        // 设备 ID
        try {
            val deviceId = DeviceUtils.getDeviceId(getApplication())
            _uiState.update { it.copy(deviceId = deviceId) }
        } catch (e: Exception) {
            // When the device id cannot be read, it is left empty rather than shown as an error.
            _uiState.update { it.copy(deviceId = "") }
        }
    }

    private fun checkAccessibilityService() {
        val isEnabled = AccessibilityServiceHelper.isAccessibilityServiceEnabled(
            getApplication()
        )
        val isRunning = AccessibilityServiceHelper.isServiceRunning()
        _uiState.update {
            // The flag is true only when the service is enabled in settings and also running. A
            // service that is enabled but not running counts as off.
            it.copy(isAccessibilityEnabled = isEnabled && isRunning)
        }
    }

    private fun checkRecordAudioPermission() {
        val granted = ContextCompat.checkSelfPermission(
            getApplication(),
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        _uiState.update { it.copy(isRecordAudioGranted = granted) }
    }

    private fun checkBatteryOptimization() {
        val ignored = BackgroundPermissionChecker.isIgnoringBatteryOptimizations(
            getApplication()
        )
        // True means the app is exempt from battery optimization.
        _uiState.update { it.copy(isIgnoringBatteryOptimizations = ignored) }
    }

    private fun checkOverlayPermission() {
        // Overlay permission is read directly from the platform Settings API on each refresh.
        val granted = Settings.canDrawOverlays(getApplication())
        _uiState.update { it.copy(canDrawOverlays = granted) }
    }
}
