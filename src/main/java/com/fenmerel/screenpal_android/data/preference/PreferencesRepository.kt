/*
 * Provides process-wide DataStore instances keyed by file path and, on top of the "settings"
 * store, a repository for app configuration. Each setting is exposed as a Flow derived from
 * dataStore.data that re-emits on every change, often with a suspend getter that takes one value
 * from a flow, and with a suspend save that runs a single dataStore.edit transaction. Many of
 * these flows and edit blocks are separate helper objects or functions; the repository wires them
 * to the store. Several repository instances can coexist because all of them obtain the same
 * DataStore.
 */
package com.fenmerel.screenpal_android.data.preference

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.concurrent.ConcurrentHashMap

/** 按文件路径缓存的 DataStore：同一个文件在进程内只有一个 DataStore 实例。 */
private val dataStores = ConcurrentHashMap<String, DataStore<Preferences>>()

/**
 * 应用数据目录下名为 [name] 的偏好 DataStore。每个仓库实例都经它取用同一个 DataStore，
 * 所以多个实例读写的是同一份数据。
 */
internal fun Context.preferencesStore(name: String): DataStore<Preferences> {
    // preferencesDataStoreFile resolves the name under the app's files directory, so every Context
    // of the app yields the same path and therefore the same cache entry.
    val file = applicationContext.preferencesDataStoreFile(name)
    // computeIfAbsent on a ConcurrentHashMap creates at most one instance per path, even under
    // concurrent calls; DataStore fails when two active instances in one process use the same
    // file.
    return dataStores.computeIfAbsent(file.absolutePath) {
        PreferenceDataStoreFactory.create(produceFile = { file })
    }
}

/**
 * 应用设置仓库：各项设置的 Flow（每次设置变化都会重新发出当前值）、一次性读取（*Sync）和保存。
 */
class PreferencesRepository(context: Context) {

    /**
     * Any other caller of preferencesStore("settings") reads and writes this same data.
     */
    private val dataStore: DataStore<Preferences> = context.preferencesStore("settings")
    /**
     * Within this class it is used only by parseStringSet.
     */
    private val gson = Gson()

    // ---- 模型与服务 ----

    /** API 密钥，未设置时为 null */
    val apiKey: Flow<String?> = ApiKeyFlow(dataStore.data)

    /** 后端地址，未设置时为空字符串（调用方回落到默认地址） */
    val backendBaseUrl: Flow<String> = BackendBaseUrlSyncFlow(dataStore.data)

    /** 模型名称，未设置时为 AppConfig.DEFAULT_MODEL_NAME */
    val modelName: Flow<String> = ModelNameFlow(dataStore.data)

    /** AI 服务提供商，默认 volcengine */
    val aiProvider: Flow<String> = AiProviderSyncFlow(dataStore.data)

    /** 火山引擎 API Key，未设置时为 null */
    val volcengineApiKey: Flow<String?> = VolcengineApiKeySyncFlow(dataStore.data)

    /** 后端下发配置的版本号，未保存时为 0 */
    val configVersion: Flow<Int> = ConfigVersionSyncFlow(dataStore.data)

    /**
     * first() suspends until the store has produced its current data, returns that one value and
     * stops collecting; this getter reads through ApiKeySyncFlow rather than through the apiKey
     * property.
     */
    suspend fun getApiKeySync(): String? = ApiKeySyncFlow(dataStore.data).first()

    /**
     * Reuses the backendBaseUrl property, so it returns whatever that flow would emit at this
     * moment.
     */
    suspend fun getBackendBaseUrlSync(): String = backendBaseUrl.first()

    /** 模型服务的基础地址（与后端地址是两个设置），未设置时为空字符串 */
    suspend fun getBaseUrl(): String = BaseUrlSyncFlow(dataStore.data).first()

    suspend fun getModelNameSync(): String = ModelNameSyncFlow(dataStore.data).first()

    suspend fun getExecutorModelBaseUrlSync(): String? = ExecutorModelBaseUrlSyncFlow(dataStore.data).first()

    suspend fun getExecutorModelNameSync(): String? = ExecutorModelNameSyncFlow(dataStore.data).first()

    suspend fun getExecutorModelProviderSync(): String? = ExecutorModelProviderSyncFlow(dataStore.data).first()

    suspend fun getConfigVersionSync(): Int = configVersion.first()

    suspend fun saveApiKey(apiKey: String) {
        // edit runs its block as one atomic read-modify-write and returns only after the new
        // values are persisted; SaveApiKeyBlock, like every Block and *Edit value passed to edit
        // here, therefore has the type suspend (MutablePreferences) -> Unit.
        dataStore.edit(SaveApiKeyBlock(apiKey))
    }

    suspend fun saveBackendBaseUrl(url: String) {
        dataStore.edit { it[PreferenceKeys.BACKEND_BASE_URL] = url }
    }

    /** 模型接口地址（阿里云语音包的合成服务也在这个主机上）。 */
    suspend fun saveBaseUrl(url: String) {
        // Writes BASE_URL, which getBaseUrl reads back; saveBackendBaseUrl writes the separate
        // BACKEND_BASE_URL key.
        dataStore.edit { it[PreferenceKeys.BASE_URL] = url }
    }

    suspend fun saveModelName(modelName: String) {
        dataStore.edit(saveModelNameEdit(modelName))
    }

    suspend fun saveAiProvider(provider: String) {
        dataStore.edit(SaveAiProviderBlock(provider))
    }

    suspend fun saveVolcengineApiKey(key: String) {
        // The call inside the lambda is a MutablePreferences extension of the same name that runs
        // within the transaction, not this method calling itself; saves written as lambdas further
        // down follow the same pattern.
        dataStore.edit { it.saveVolcengineApiKey(key) }
    }

    suspend fun saveExecutorModelBaseUrl(baseUrl: String) {
        dataStore.edit { it[PreferenceKeys.EXECUTOR_MODEL_BASE_URL] = baseUrl }
    }

    suspend fun saveExecutorModelName(modelName: String) {
        dataStore.edit { it[PreferenceKeys.EXECUTOR_MODEL_NAME] = modelName }
    }

    suspend fun saveExecutorModelProvider(provider: String) {
        dataStore.edit { it[PreferenceKeys.EXECUTOR_MODEL_PROVIDER] = provider }
    }

    suspend fun saveConfigVersion(version: Int) {
        dataStore.edit { it[PreferenceKeys.CONFIG_VERSION] = version }
    }

    // ---- 执行 ----

    /** 对话上下文轮数，默认 6 */
    val maxContextRounds: Flow<Int> = MaxContextRoundsSyncFlow(dataStore.data)

    /** 最大执行步数，默认不限（Int.MAX_VALUE） */
    val maxExecutionSteps: Flow<Int> = MaxExecutionStepsSyncFlow(dataStore.data)

    /** UI 树优先，默认开启 */
    val uiTreeFirstEnabled: Flow<Boolean> = UiTreeFirstEnabledFlow(dataStore.data)

    /** 端侧意图分流，默认关闭 */
    val onDeviceIntentRouterEnabled: Flow<Boolean> = OnDeviceIntentRouterEnabledFlow(dataStore.data)

    /** 被停用的技能 id */
    val disabledSkillIds: Flow<Set<String>> = DisabledSkillIdsFlow(dataStore.data, this)

    /** 被停用的 MCP 工具 */
    val disabledMcpTools: Flow<Set<String>> = DisabledMcpToolsFlow(dataStore.data, this)

    /**
     * The sync variant builds a new flow on each call and, like the property flow, hands it this
     * repository together with the data stream; first() yields the current set once.
     */
    suspend fun getDisabledSkillIdsSync(): Set<String> = DisabledSkillIdsSyncFlow(dataStore.data, this).first()

    suspend fun getDisabledMcpToolsSync(): Set<String> = DisabledMcpToolsSyncFlow(dataStore.data, this).first()

    suspend fun saveMaxContextRounds(rounds: Int) {
        dataStore.edit(saveMaxContextRoundsEdit(rounds))
    }

    suspend fun saveMaxExecutionSteps(steps: Int) {
        dataStore.edit(saveMaxExecutionStepsEdit(steps))
    }

    suspend fun saveUiTreeFirstEnabled(enabled: Boolean) {
        dataStore.edit { it.saveUiTreeFirstEnabled(enabled) }
    }

    suspend fun saveOnDeviceIntentRouterEnabled(enabled: Boolean) {
        dataStore.edit(saveOnDeviceIntentRouterEnabledEdit(enabled))
    }

    /**
     * 把保存的 JSON 字符串列表解析成集合；null、空白或无法解析的内容得到空集合。
     */
    fun parseStringSet(raw: String?): Set<String> {
        // isNullOrBlank covers null, "" and whitespace-only text, all of which give an empty set
        // without calling Gson.
        if (raw.isNullOrBlank()) return emptySet()
        return try {
            // Gson needs the full List<String> type because generic arguments are erased at
            // runtime; the array ["a","a","b"] becomes {a, b}, and the text null makes fromJson
            // return null, which the elvis turns into an empty set.
            gson.fromJson<List<String>>(raw, StringListTypeToken().type)?.toSet() ?: emptySet()
        } catch (e: Exception) {
            // Malformed text such as { or a JSON object instead of an array throws inside Gson and
            // ends here, reading as an empty set.
            emptySet()
        }
    }

    // ---- 语音 ----

    /** 语音识别服务类型，默认 dashscope */
    val asrType: Flow<String> = AsrTypeSyncFlow(dataStore.data)

    /** 语音识别地址，未设置时为空字符串 */
    val asrUrl: Flow<String> = AsrUrlFlow(dataStore.data)

    /** 语音识别 API Key，未设置时为 null */
    val asrApiKey: Flow<String?> = AsrApiKeySyncFlow(dataStore.data)

    /** 语音识别模型，默认 AppConfig.DEFAULT_ASR_MODEL */
    val asrModel: Flow<String> = AsrModelSyncFlow(dataStore.data)

    /**
     * Reads through AsrUrlSyncFlow, not through the asrUrl property.
     */
    suspend fun getAsrUrlSync(): String = AsrUrlSyncFlow(dataStore.data).first()

    /** 语音播报，默认关闭 */
    val ttsEnabled: Flow<Boolean> = dataStore.data.map { it[PreferenceKeys.TTS_ENABLED] ?: false }

    /** 语音合成服务，默认 aliyun */
    val ttsProvider: Flow<String> = TtsProviderFlow(dataStore.data)

    /** 阿里云音色，默认 longhuhu_v3 */
    val aliyunVoice: Flow<String> = AliyunVoiceSyncFlow(dataStore.data)

    /** 语音唤醒，默认开启 */
    val wakeupEnabled: Flow<Boolean> = WakeupEnabledSyncFlow(dataStore.data)

    /** 唤醒词，默认“阿宝同学” */
    val wakeWord: Flow<String> = dataStore.data.map { it[PreferenceKeys.WAKE_WORD] ?: DEFAULT_WAKE_WORD }

    /** 声纹识别，默认关闭 */
    val voiceprintEnabled: Flow<Boolean> = VoiceprintEnabledFlow(dataStore.data)

    /** 声纹匹配阈值，默认 0.6 */
    val voiceprintThreshold: Flow<Float> = VoiceprintThresholdFlow(dataStore.data)

    /**
     * Returns the threshold once as a Float, even though VOICEPRINT_THRESHOLD stores text.
     */
    suspend fun getVoiceprintThresholdSync(): Float = VoiceprintThresholdSyncFlow(dataStore.data).first()

    suspend fun saveTtsEnabled(enabled: Boolean) {
        dataStore.edit(saveTtsEnabledEdit(enabled))
    }

    suspend fun saveTtsProvider(provider: String) {
        dataStore.edit(saveTtsProviderEdit(provider))
    }

    suspend fun saveAliyunVoice(voice: String) {
        dataStore.edit(SaveAliyunVoiceBlock(voice))
    }

    suspend fun saveWakeupEnabled(enabled: Boolean) {
        dataStore.edit { it.saveWakeupEnabled(enabled) }
    }

    suspend fun saveWakeWord(word: String) {
        dataStore.edit { it.saveWakeWord(word) }
    }

    suspend fun saveVoiceprintEnabled(enabled: Boolean) {
        dataStore.edit { it.saveVoiceprintEnabled(enabled) }
    }

    suspend fun saveVoiceprintThreshold(threshold: Float) {
        // The extension receives a Float while VOICEPRINT_THRESHOLD is a string key, so the
        // conversion to text happens inside that extension.
        dataStore.edit { it.saveVoiceprintThreshold(threshold) }
    }

    // ---- 悬浮助手 ----

    /** 悬浮助手，默认开启 */
    val floatingAssistantEnabled: Flow<Boolean> = FloatingAssistantEnabledSyncFlow(dataStore.data)

    /** 悬浮球保存的横坐标（像素），从未拖动过时为 null */
    val floatingBallX: Flow<Int?> = dataStore.data.map { it[PreferenceKeys.FLOATING_BALL_X] }

    /** 悬浮球保存的纵坐标（像素），从未拖动过时为 null */
    val floatingBallY: Flow<Int?> = dataStore.data.map { it[PreferenceKeys.FLOATING_BALL_Y] }

    /** 悬浮球直径（dp），默认 56 */
    val floatingBallSize: Flow<Int> = dataStore.data.map { it[PreferenceKeys.FLOATING_BALL_SIZE] ?: DEFAULT_FLOATING_BALL_SIZE }

    suspend fun saveFloatingAssistantEnabled(enabled: Boolean) {
        dataStore.edit { it[PreferenceKeys.FLOATING_ASSISTANT_ENABLED] = enabled }
    }

    suspend fun saveFloatingBallPosition(x: Int, y: Int) {
        // Both coordinates are written in one transaction, so no reader sees a new x paired with
        // an old y.
        dataStore.edit(saveFloatingBallPositionEdit(x, y))
    }

    /**
     * Reads of floatingBallSize fall back to DEFAULT_FLOATING_BALL_SIZE until a size has been
     * saved here.
     */
    suspend fun saveFloatingBallSize(size: Int) {
        dataStore.edit(saveFloatingBallSizeEdit(size))
    }

    // ---- 界面 ----

    /** 界面语言，默认 zh */
    val language: Flow<String> = LanguageSyncFlow(dataStore.data)

    /** 开发者模式，默认关闭 */
    val developerModeEnabled: Flow<Boolean> = DeveloperModeEnabledSyncFlow(dataStore.data)

    /** 权限引导是否已显示过，默认 false（首次启动显示引导） */
    val permissionGuideShown: Flow<Boolean> = PermissionGuideShownFlow(dataStore.data)

    suspend fun saveLanguage(language: String) {
        dataStore.edit(saveLanguageEdit(language))
    }

    suspend fun saveDeveloperModeEnabled(enabled: Boolean) {
        dataStore.edit { it[PreferenceKeys.DEVELOPER_MODE_ENABLED] = enabled }
    }

    suspend fun savePermissionGuideShown(shown: Boolean) {
        dataStore.edit(savePermissionGuideShownEdit(shown))
    }

    // ---- 激活 ----

    /** 是否已激活，默认 false */
    fun isActivated(): Flow<Boolean> = IsActivatedSyncFlow(dataStore.data)

    /** 激活到期日，未保存时为 null */
    fun getActivationExpiryDate(): Flow<String?> = ActivationExpiryDateFlow(dataStore.data)

    /** 激活码，未保存时为 null */
    val activationCode: Flow<String?> = ActivationCodeSyncFlow(dataStore.data)

    /**
     * isActivated() builds a new flow on each call, so this takes the first value of a fresh one.
     */
    suspend fun getIsActivatedSync(): Boolean = isActivated().first()

    suspend fun getActivationCodeSync(): String? = activationCode.first()

    suspend fun saveIsActivated(isActivated: Boolean) {
        dataStore.edit(saveIsActivatedEdit(isActivated))
    }

    suspend fun saveActivationExpiryDate(expiryDate: String?) {
        dataStore.edit(SaveActivationExpiryDateBlock(expiryDate))
    }

    suspend fun saveActivationCode(code: String?) {
        dataStore.edit(SaveActivationCodeBlock(code))
    }

    /** 一次写入激活状态、到期日和激活码 */
    suspend fun saveActivationStatus(isActivated: Boolean, expiryDate: String?, code: String?) {
        // A single edit updates all three keys together; calling the three separate saves instead
        // would make three transactions, and readers could observe the state between them.
        dataStore.edit(SaveActivationStatusBlock(isActivated, expiryDate, code))
    }

    companion object {
        /**
         * Fallback for wakeWord while WAKE_WORD has never been saved; it is public, so other code
         * can refer to the default.
         */
        const val DEFAULT_WAKE_WORD = "阿宝同学"
        /**
         * Fallback for floatingBallSize while no size has been saved.
         */
        const val DEFAULT_FLOATING_BALL_SIZE = 56
    }
}
