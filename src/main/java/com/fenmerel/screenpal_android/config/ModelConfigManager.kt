/*
 * Fetches model settings from the backend, keeps executor, planner, embedding and common configs
 * in volatile in-memory fields, and copies executor details and the config version into
 * preferences. fetchConfig is the only method that fills the cache. The suspend getters return a
 * cached value first and otherwise trigger one fetch. The cached-only accessors never touch the
 * network, and clearCache resets all four fields so the next suspend getter fetches again.
 */
package com.fenmerel.screenpal_android.config

import android.content.Context
import android.util.Log
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.CommonModelConfig
import com.fenmerel.screenpal_android.network.dto.ModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 模型配置管理器
 * 负责从后端获取配置并缓存
 */
object ModelConfigManager {

    private const val TAG = "ModelConfigManager"

    // 缓存的配置
    @Volatile
    private var cachedExecutorConfig: ModelConfig? = null
    @Volatile
    private var cachedPlannerConfig: ModelConfig? = null
    @Volatile
    private var cachedEmbeddingConfig: ModelConfig? = null
    @Volatile
    private var cachedCommonConfig: CommonModelConfig? = null

    /**
     * These read the cache as is and never fetch, so they return null until a fetch has delivered
     * that model.
     */
    fun getCachedExecutorConfig(): ModelConfig? = cachedExecutorConfig
    fun getCachedPlannerConfig(): ModelConfig? = cachedPlannerConfig
    fun getCachedEmbeddingConfig(): ModelConfig? = cachedEmbeddingConfig
    fun getCachedCommonConfig(): CommonModelConfig? = cachedCommonConfig

    /**
     * 拉取配置（不检查版本，直接拉取）
     */
    suspend fun fetchConfig(context: Context): Boolean = withContext(Dispatchers.IO) {
        // A failure anywhere returns false, but any fields cached before the failing step stay
        // set.
        try {
            val prefs = PreferencesRepository(context)
            val baseUrl = prefs.getBackendBaseUrlSync().ifBlank { "https://backend.example/api" }
            val backendClient = BackendClient(context, baseUrl)

            val config = backendClient.getInitConfig()
            Log.d(TAG, "fetchConfig: configVersion=${config.configVersion}, executorModel=${config.executorModel}, plannerModel=${config.plannerModel}")

            // 缓存配置
            config.executorModel?.let {
                cachedExecutorConfig = it
                Log.d(TAG, "fetchConfig: cached executor model ${it.modelName}")
                // 保存 executor 模型信息到 preferences
                prefs.saveExecutorModelBaseUrl(it.baseUrl)
                prefs.saveExecutorModelName(it.modelName)
                prefs.saveExecutorModelProvider(it.provider)
            } ?: run {
                // A missing executor leaves the previous cached executor and its saved preferences
                // unchanged.
                Log.w(TAG, "fetchConfig: executorModel is null, backend may not support new config format yet")
            }

            // Planner, embedding and common configs only overwrite the cache when present, so a
            // null in the response keeps the older value.
            config.plannerModel?.let {
                cachedPlannerConfig = it
                Log.d(TAG, "fetchConfig: cached planner model ${it.modelName}")
            }

            config.embeddingModel?.let {
                cachedEmbeddingConfig = it
                Log.d(TAG, "fetchConfig: cached embedding model ${it.modelName}")
            }

            config.commonModel?.let {
                cachedCommonConfig = it
                Log.d(TAG, "fetchConfig: cached common model config, provider=${it.provider}")
            }

            // 保存新版本号
            prefs.saveConfigVersion(config.configVersion)

            // Success depends on the executor alone: a response with a planner but no executor
            // caches the planner yet returns false.
            return@withContext config.executorModel != null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch config", e)
            false
        }
    }

    /**
     * 检查并更新配置
     * 1. 读取本地配置版本号（仅记录日志）
     * 2. 从后端拉取配置并更新本地缓存
     * @return 是否成功获取 executor 配置
     */
    suspend fun checkAndUpdateConfig(context: Context): Boolean {
        val prefs = PreferencesRepository(context)
        val localVersion = prefs.getConfigVersionSync()
        Log.d(TAG, "checkAndUpdateConfig: localVersion=$localVersion")
        // The local version is only logged, so every call fetches from the backend.
        return fetchConfig(context)
    }

    /**
     * 获取 executor 模型配置
     * @return ModelConfig 或 null（如果获取失败）
     */
    suspend fun getExecutorConfig(context: Context): ModelConfig? {
        // A cache hit skips the network entirely, so new backend values appear only after
        // clearCache.
        cachedExecutorConfig?.let { return it }
        return if (fetchConfig(context)) cachedExecutorConfig else null
    }

    /**
     * 获取 planner 模型配置
     * @return ModelConfig 或 null
     */
    suspend fun getPlannerConfig(context: Context): ModelConfig? {
        cachedPlannerConfig?.let { return it }
        // Planner presence is not part of the success check, so this can return null after a
        // successful fetch whose response lacked a planner.
        return if (fetchConfig(context)) cachedPlannerConfig else null
    }

    /**
     * 获取 embedding 模型配置
     * @return ModelConfig 或 null
     */
    suspend fun getEmbeddingConfig(context: Context): ModelConfig? {
        cachedEmbeddingConfig?.let { return it }
        return if (fetchConfig(context)) cachedEmbeddingConfig else null
    }

    /**
     * 获取公共模型配置中的 API Key
     * @return apiKey 或 null
     */
    fun getCommonApiKey(): String? {
        // This only reads the cache and returns null until a fetch has received commonModel.
        return cachedCommonConfig?.apiKey
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        // Preferences written by fetchConfig, including the executor URL, name, provider and
        // config version, are not cleared here.
        cachedExecutorConfig = null
        cachedPlannerConfig = null
        cachedEmbeddingConfig = null
        cachedCommonConfig = null
        Log.d(TAG, "clearCache: all cached configs cleared")
    }

    /**
     * 检查是否有可用的缓存配置
     */
    fun hasCachedExecutorConfig(): Boolean = cachedExecutorConfig != null
    fun hasCachedPlannerConfig(): Boolean = cachedPlannerConfig != null
    fun hasCachedEmbeddingConfig(): Boolean = cachedEmbeddingConfig != null
    fun hasCachedCommonConfig(): Boolean = cachedCommonConfig != null
}
