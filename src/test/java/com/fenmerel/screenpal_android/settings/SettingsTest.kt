/*
 * Drives the settings screen the way a person would, through an AppDriver that launches the app,
 * opens settings from chat's settings icon and then checks both what is on screen and what
 * PreferencesRepository stores, read through its flows. The preferences store lives for the whole
 * process, so the @Before resets every value the tests depend on before each one runs.
 * openSettings returns only once the permission row and the not-activated label are shown.
 * waitUntil advances the main looper's clock on each poll, so delayed main-thread work runs. When
 * a wait times out, it reports the stored activation state together with the texts the last driver
 * sees.
 */
package com.fenmerel.screenpal_android.settings

import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.testing.appComposeRule
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J8 settings and J9 activation, from chat's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes this rule the outer one, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { PreferencesRepository(app) }

    /**
     * Kept only for the timeout message; before openSettings runs it is null, and the message then
     * prints null instead of the screen.
     */
    private var driver: AppDriver? = null

    /** The settings store is one per process: each test starts from the same state. */
    @Before fun freshSettings() = runBlocking {
        prefs.savePermissionGuideShown(true)
        // Off, so that sixTapsOnTheVersionShowTheDeveloperRows begins with the developer rows
        // hidden.
        prefs.saveDeveloperModeEnabled(false)
        prefs.saveTtsEnabled(false)
        prefs.saveWakeupEnabled(true)
        // Clears activation with no expiry date or code, which is the state openSettings waits for
        // through the not-activated label.
        prefs.saveActivationStatus(false, null, null)
    }

    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll idles the main looper for 50 ms of its clock before checking, so timed main-thread
     * work advances, and it gives up after 20 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = try {
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condition()
        }
    } catch (e: Throwable) {
        // Reads the stored flag and expiry date, so a failure shows whether the store or the
        // screen fell behind.
        val stored = runBlocking { "activated=${prefs.isActivated().first()} expiry=${prefs.getActivationExpiryDate().first()}" }
        throw AssertionError("timed out ($stored); on screen:\n${driver?.texts()?.joinToString("\n")}", e)
    }

    private fun openSettings(): AppDriver {
        val launched = AppDriver(compose).launch()
        driver = launched
        // The settings icon has no text and can only be found by its content description.
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").performClick()
        // In aStoredExpiryDateThatHasPassedTurnsActivationOff this wait only ends after the expiry
        // check has turned activation off.
        waitUntil { shown("权限管理") && shown(app.getString(R.string.not_activated)) }
        return launched
    }

    /**
     * Matches a text field through hasText, which also checks the field's label and not only the
     * value it edits.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun aSettingChangedOnScreenSurvivesARestart() {
        val tts = isToggleable() and hasText(app.getString(R.string.voice_broadcast))
        openSettings().use {
            // assertIsOff confirms that the @Before's tts=false reached the screen before the
            // switch is toggled on.
            compose.onNode(tts).performScrollTo().assertIsOff().performClick()
            waitUntil { runBlocking { prefs.ttsEnabled.first() } }
            // the voice is chosen for the aliyun voice package only
            compose.onNodeWithText(app.getString(R.string.voice_package_aliyun)).performScrollTo().performClick()
            waitUntil { shown(app.getString(R.string.voice_package_aliyun_voice)) }
            compose.onNodeWithText(app.getString(R.string.voice_package_aliyun_voice)).performScrollTo().performClick()
            waitUntil { shown("龙橙（阳光男声）") }
            compose.onNodeWithText("龙橙（阳光男声）").performClick()
            waitUntil { runBlocking { prefs.aliyunVoice.first() == "longcheng_v2" && prefs.ttsProvider.first() == "aliyun" } }
        }
        // The first driver has already closed all its activities, so this launch has to read both
        // choices back from the store.
        openSettings().use {
            waitUntil { compose.onAllNodes(tts and isOn()).fetchSemanticsNodes().isNotEmpty() && shown("龙橙（阳光男声）") }
        }
    }

    @Test fun theModelConfigIsSavedAndTheSwitchesAndLanguageAtOnce() {
        openSettings().use {
            field(app.getString(R.string.api_key)).performScrollTo().performTextReplacement("sk-test")
            field(app.getString(R.string.base_url)).performScrollTo().performTextReplacement("http://127.0.0.1:9/api")
            field(app.getString(R.string.max_context_rounds)).performScrollTo().performTextReplacement("3")
            field(app.getString(R.string.max_execution_steps)).performScrollTo().performTextReplacement("25")
            field(app.getString(R.string.wake_word)).performScrollTo().performTextReplacement("小帕你好")
            // The text fields are stored only on Save, while the switch and the language below are
            // stored as soon as they are clicked.
            compose.onNode(hasText(app.getString(R.string.save)) and hasClickAction()).performScrollTo().performClick()
            waitUntil { shown("保存成功") }
            compose.onNode(isToggleable() and hasText(app.getString(R.string.floating_assistant))).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.language_en)).performScrollTo().performClick()
            // A single click has to leave the floating assistant off, so its stored value must
            // have been on before the click.
            waitUntil { runBlocking { !prefs.floatingAssistantEnabled.first() && prefs.language.first() == "en" } }
            runBlocking {
                // listOf<Any?> lets the two Int settings be compared against the strings in a
                // single list.
                assertEquals(listOf<Any?>("sk-test", "http://127.0.0.1:9/api", 3, 25, "小帕你好"), listOf(
                    prefs.apiKey.first(), prefs.backendBaseUrl.first(), prefs.maxContextRounds.first(),
                    prefs.maxExecutionSteps.first(), prefs.wakeWord.first()))
            }
        }
    }

    @Test fun theVersionRowShowsTheManifestsVersion() {
        openSettings().use {
            compose.onNodeWithText(app.getString(R.string.app_version)).performScrollTo()
            assertTrue(shown("1.0.0"))
        }
    }

    @Test fun englishTurnsTheScreenAndTheAgreementsToEnglish() {
        openSettings().use {
            compose.onNodeWithText(app.getString(R.string.language_en)).performScrollTo().performClick()
            waitUntil { shown("Permissions") }
            compose.onNodeWithText("User Agreement").performScrollTo().performClick()
            waitUntil { shown("# User Agreement") }
        }
    }

    @Test fun permissionRowsOpenTheirSettingsPagesAndTheAgreementsShowFromAssets() {
        openSettings().use { driver ->
            fun opened(title: String): String? {
                compose.onNodeWithText(title).performScrollTo().performClick()
                compose.waitForIdle()
                return shadowOf(app).nextStartedActivity?.let { it.action ?: it.component?.flattenToShortString() }
            }
            val pages = listOf(app.getString(R.string.display_over_other_apps), app.getString(R.string.accessibility_service),
                "忽略电池优化", "去设置").map(::opened)
            // Only the first three rows open fixed pages, so the autostart row is checked
            // separately below.
            assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), pages.take(3))
            // autostart opens the first vendor page the phone resolves (Robolectric resolves any), else app details
            assertTrue(pages[3] != null)
            // The microphone row starts no activity; it requests RECORD_AUDIO from the top
            // activity, and its shadow records that request.
            opened(app.getString(R.string.microphone_permission))
            assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO),
                driver.onTop { shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList() })

            compose.onNodeWithText(app.getString(R.string.privacy_policy)).performScrollTo().performClick()
            // The @Before does not reset the language, and another test in the same process may
            // have switched it to English, so either heading counts.
            waitUntil { shown("# Privacy Policy") || shown("# 隐私政策") }
            compose.onNodeWithText(app.getString(R.string.close)).performClick()
            compose.onNodeWithText(app.getString(R.string.user_agreement)).performScrollTo().performClick()
            waitUntil { shown("# User Agreement") || shown("# 用户协议") }
        }
    }

    @Test fun sixTapsOnTheVersionShowTheDeveloperRows() {
        openSettings().use { driver ->
            val version = compose.onNodeWithText(app.getString(R.string.app_version)).performScrollTo()
            repeat(5) { version.performClick() }
            // One poll idles the looper for 50 ms, so a reaction to the five taps would already be
            // on screen before the assertion below.
            waitUntil { true }
            assertFalse(shown("端侧模型测试"))
            // The sixth tap is the one that turns developer mode on and stores it.
            version.performClick()
            waitUntil { shown("端侧模型测试") && shown("启动UI树优先") && shown("进入旧版UI") }
            assertTrue(runBlocking { prefs.developerModeEnabled.first() })

            compose.onNodeWithText("端侧模型测试").performScrollTo().performClick()
            // Opening the test screen starts a new activity, which follow launches.
            driver.follow()
            waitUntil { shown("on-device 模型验证") }
        }
    }

    @Test fun anActivationCodeIsRefusedWithTheServersMessageAndWakeupStaysOff() {
        openSettings().use {
            // The backend refuses this code, and the message it sends back is shown as it arrives.
            field(app.getString(R.string.activation_code_title)).performScrollTo().performTextInput("ABCD-1234")
            compose.onNode(hasText(app.getString(R.string.activate)) and hasClickAction()).performScrollTo().performClick()
            waitUntil { shown("激活码无效或已被使用") }
            assertTrue(shown(app.getString(R.string.not_activated)))
            assertFalse(runBlocking { prefs.isActivated().first() })

            // the wake word needs activation: once off, it can't be turned on again
            val wakeup = compose.onNode(isToggleable() and hasText(app.getString(R.string.voice_wakeup)))
            // The @Before stores wakeup as on, but the refusal may have changed that, so the
            // switch is clicked only if it is still on, which brings it to off.
            if (runBlocking { prefs.wakeupEnabled.first() }) {
                wakeup.performScrollTo().performClick()
                waitUntil { runBlocking { !prefs.wakeupEnabled.first() } }
            }
            wakeup.performScrollTo().performClick()
            // Trying to turn it on without activation shows a toast and leaves the stored value
            // off.
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.please_activate_first) }
            assertFalse(runBlocking { prefs.wakeupEnabled.first() })
        }
    }

    @Test fun aStoredExpiryDateThatHasPassedTurnsActivationOff() {
        // an unreachable backend: only the local expiry check can decide
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking {
            prefs.saveBackendBaseUrl("http://127.0.0.1:$closedPort/api")
            // The stored expiry date lies in the past, so the local check has to mark activation
            // as expired.
            prefs.saveActivationStatus(true, "2020-01-01 00:00:00", "EXPIRED-CODE")
        }
        openSettings().use {
            waitUntil { runBlocking { !prefs.isActivated().first() } }
            assertTrue(shown(app.getString(R.string.not_activated)))
        }
    }
}
