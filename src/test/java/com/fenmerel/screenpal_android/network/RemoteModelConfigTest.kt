/*
 * Launches the app through AppDriver against a backend whose init_config names a fixed executor
 * ModelConfig. It then checks that ModelConfigManager caches that config, and that preferences
 * hold its base URL, model name and provider with config version 1. Rule order 0 and 1 starts the
 * backend before the compose rule.
 */
package com.fenmerel.screenpal_android.network

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.config.ModelConfigManager
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.dto.ModelConfig
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: starting the app reads init_config and keeps the executor model and the config version. */
@RunWith(RobolectricTestRunner::class)
class RemoteModelConfigTest {
    private val executor = ModelConfig("dashscope", "http://127.0.0.1:9/v1", "key-1", "qwen-plus")

    @get:Rule(order = 0) val backend = BackendRule(executorModel = { executor })
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * The cache lives on ModelConfigManager rather than on the app, so it is cleared first.
     * Otherwise a config cached by an earlier test would let the first wait pass at once.
     */
    @Before fun forgetEarlierConfig() = ModelConfigManager.clearCache()

    @Test fun appStartKeepsExecutorModelFromInitConfig() {
        val prefs = PreferencesRepository(ApplicationProvider.getApplicationContext())
        // The fetch runs in the start screen's scope, whose end would cut its saves short: wait while it shows.
        AppDriver(compose).launch().use {
            // Both waits run inside use, so the app stays launched until the cache is filled and
            // the saved version reaches 1.
            compose.waitUntil(10_000) { ModelConfigManager.hasCachedExecutorConfig() }
            compose.waitUntil(5_000) { runBlocking { prefs.getConfigVersionSync() } == 1 }
        }
        assertEquals(executor, ModelConfigManager.getCachedExecutorConfig())
        runBlocking {
            assertEquals(executor.baseUrl, prefs.getExecutorModelBaseUrlSync())
            assertEquals(executor.modelName, prefs.getExecutorModelNameSync())
            assertEquals(executor.provider, prefs.getExecutorModelProviderSync())
        }
    }
}
