package com.fenmerel.screenpal_android.voice

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.tts.TtsManager
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import com.fenmerel.screenpal_android.overlay.handleWakeup
import com.fenmerel.screenpal_android.stubs.speech.SpeechSynthesisServer
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.appComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Lets queued and timed main-thread work (delays, posted callbacks) run, and the app's screens
 * settle when one is shown (with no Compose screen, waitForIdle would first wait for one to appear).
 */
internal fun ComposeTestRule.idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    if (ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).isNotEmpty()) waitForIdle()
}

internal fun ComposeTestRule.until(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { idle(); condition() }

/** Starts the app on chat (the first-run guide, J1's, already seen). */
internal fun launchChat(compose: ComposeTestRule): AppDriver {
    runBlocking { PreferencesRepository(ApplicationProvider.getApplicationContext()).savePermissionGuideShown(true) }
    return AppDriver(compose).launch().also { it.waitFor("输入你想让我做的事") }
}

/** Taps the icon known by its [description]. */
internal fun AppDriver.tap(description: String) {
    compose.onNodeWithContentDescription(description, substring = true).performClick()
    follow()
}

/** J4: speech into chat, the chosen voice, and the wake word's panel, answer and recognition. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @get:Rule val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val preferences = PreferencesRepository(app)

    @Before fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun say(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    )

    @Test fun spokenPhraseIsSentFromChatAndTheVoiceChosenInSettingsSpeaks() {
        val server = SpeechSynthesisServer(apiKey = "sk-test").start()
        try {
            runBlocking {
                preferences.saveApiKey("sk-test")
                preferences.saveBaseUrl(server.baseUrl)
            }
            val driver = launchChat(compose)
            driver.tap("语音输入")
            compose.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            driver.waitFor("正在聆听")
            say("打开蓝牙")
            compose.until { app.taskRepository.tasks.value.any { it.prompt == "打开蓝牙" } }
            assertTrue(app.agentRuntime.uiState.value.messages.any { it.role == "user" && it.content == "打开蓝牙" })

            // settings: the aliyun voice package, then its voice; the chosen one is saved and spoken with
            driver.tap("设置")
            driver.click("阿里云语音")
            driver.click("龙呼呼")
            driver.click("龙小淳")
            compose.until { runBlocking { preferences.aliyunVoice.first() } == "longxiaochun_v2" }
            val tts = TtsManager.getInstance(app)
            compose.until { tts.type == "aliyun" }
            var done = false
            tts.speak("任务完成") { done = true }
            compose.until { done }
            val synthesis = server.syntheses.single()
            assertEquals("任务完成" to "longxiaochun_v2", synthesis.text to synthesis.voice)
            assertEquals("cosyvoice-v2", synthesis.model)
            assertTrue(synthesis.audioBytes > 0)
        } finally {
            server.stop()
        }
    }

    @Test fun wakeupNeedsActivationThenOpensThePanelAndSpeaksOnlyWithTtsOn() {
        // the wake word is on by default, but a device that is not activated does not listen for it
        val service = Robolectric.buildService(FloatingAssistantService::class.java, Intent(app, FloatingAssistantService::class.java))
            .create().startCommand(0, 1).get()
        compose.until { !service.stateManager.state.value.isActivated }
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        // TTS on: "我在" is spoken; its first frame opens the panel, its end starts recognition
        runBlocking { preferences.saveTtsEnabled(true) }
        compose.until { service.ttsEnabled }
        runBlocking { handleWakeup(service) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        assertEquals("我在", tts.lastSpokenText)
        assertTrue(service.panelManager.isVisible())
        // the recognised command goes to the panel, which runs tasks only on an activated device
        say("打开设置")
        compose.until { ShadowToast.getTextOfLatestToast() == "请先激活设备" }
        assertTrue(app.taskRepository.tasks.value.none { it.prompt == "打开设置" })

        // TTS off: the panel opens at once, recognition starts, nothing is spoken
        runBlocking { preferences.saveTtsEnabled(false) }
        compose.until { !service.ttsEnabled }
        service.stateManager.togglePanel()
        compose.idle()
        assertFalse(service.panelManager.isVisible())
        tts.clearLastSpokenText()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        runBlocking { handleWakeup(service) }
        compose.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== recognizer }
        assertTrue(service.panelManager.isVisible())
        assertNull(tts.lastSpokenText)

        // TTS on but no speech engine: the panel opens at once and recognition starts
        runBlocking { preferences.saveTtsEnabled(true) }
        compose.until { service.ttsEnabled }
        service.ttsManager = null
        service.stateManager.togglePanel()
        compose.idle()
        val lastRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        runBlocking { handleWakeup(service) }
        compose.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== lastRecognizer }
        assertTrue(service.panelManager.isVisible())
    }
}
