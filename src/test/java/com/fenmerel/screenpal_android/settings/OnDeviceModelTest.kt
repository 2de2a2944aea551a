package com.fenmerel.screenpal_android.settings

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.stubs.modelfiles.ModelFileServer
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.testing.HttpsHostsRule
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J11: the on-device model downloaded from settings (files from the stand-in host, run by the
 * native stand-in through LlmSession), its hello test, the intent-router switch, and the test screen.
 */
@RunWith(RobolectricTestRunner::class)
class OnDeviceModelTest {
    private val files = ModelFileServer()
    @get:Rule(order = 0) val https = HttpsHostsRule("models.example" to files)
    @get:Rule(order = 1) val backend = BackendRule()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { PreferencesRepository(app) }

    /** No model yet (the settings store and the manager are one per process), developer rows shown. */
    @Before fun noModelDeveloperModeOn() {
        runBlocking {
            OnDeviceQwenExecutorManager.release()
            File(app.filesDir, "mnn_model_qwen3_4b_2507").deleteRecursively()
            prefs.savePermissionGuideShown(true)
            prefs.saveDeveloperModeEnabled(true)
            prefs.saveOnDeviceIntentRouterEnabled(false)
        }
    }

    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private var driver: AppDriver? = null

    private fun waitUntil(condition: () -> Boolean) = try {
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condition()
        }
    } catch (e: Throwable) {
        throw AssertionError("timed out; on screen:\n${driver?.texts()?.joinToString("\n")}", e)
    }

    private fun openSettings(): AppDriver {
        val launched = AppDriver(compose).launch()
        driver = launched
        waitUntil { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").performClick()
        waitUntil { shown("端侧模型测试") }
        return launched
    }

    @Test fun settingsDownloadsTheModelShowsTheHelloOutputAndTheRouterUsesIt() {
        openSettings().use { driver ->
            assertTrue(shown("未下载"))
            compose.onNodeWithText("开启并下载模型").performScrollTo().performClick()
            waitUntil { shown("hello测试输出：你好，我收到了：hello") }
            assertEquals(files.files.keys, files.requests.map { it.fileName }.toSet())
            assertTrue(shown("已下载"))
            // the switch is saved right after the output is shown
            waitUntil { runBlocking { prefs.onDeviceIntentRouterEnabled.first() } }

            // with the switch on, chat's intent router asks the on-device model: the stand-in's
            // plain-text answer is no routing JSON, so the router asks the user to say more
            driver.back()
            waitUntil { compose.onAllNodes(hasContentDescription("发送")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("我要点个外卖")
            compose.onNodeWithContentDescription("发送").performClick()
            waitUntil { shown("我没完全理解你的指令") }
            assertTrue(OnDeviceQwenExecutorManager.isReady())
        }
    }

    @Test fun theTestScreenRunsAPromptAndShowsTheOutput() {
        runBlocking { OnDeviceQwenExecutorManager.downloadModel(app) {} }
        openSettings().use { driver ->
            compose.onNodeWithText("端侧模型测试").performScrollTo().performClick()
            driver.follow()
            waitUntil { shown("on-device 模型验证") }
            compose.onNodeWithText("运行").performClick()
            waitUntil { shown("你好，我收到了：hello") }
            // the loaded state is read again just after the output is shown
            waitUntil { shown("已加载：是") }

            // loading the model while the context test runs cancels that test; the run buttons come back
            compose.onNodeWithText("增量上下文测试").performClick()
            waitUntil { shown("==== Round 1/1") }
            compose.onNodeWithText("加载模型").performClick()
            waitUntil { compose.onAllNodes(hasText("运行") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
