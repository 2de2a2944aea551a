package com.fenmerel.screenpal_android.voice

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import com.fenmerel.screenpal_android.testing.appComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.net.ServerSocket

/** J5: the floating assistant, started and stopped by its setting, run from its ball and panel. */
@RunWith(RobolectricTestRunner::class)
class FloatingAssistantTest {
    @get:Rule val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val preferences = PreferencesRepository(app)

    @Before fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    /** Whether the app asked to start the service since the last look. */
    private fun serviceStarted(): Boolean {
        var started = false
        while (true) {
            val next = shadowOf(app).nextStartedService ?: break
            if (next.component?.className == FloatingAssistantService::class.java.name) started = true
        }
        return started
    }

    private fun create(intent: Intent = Intent(app, FloatingAssistantService::class.java)) =
        Robolectric.buildService(FloatingAssistantService::class.java, intent).create().startCommand(0, 1)

    private val View.place get() = layoutParams as WindowManager.LayoutParams

    /** Presses [view] at (500, 500), moves the finger through [moves] (offsets from there), lifts it. */
    private fun drag(view: View, vararg moves: () -> Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 500f + x, 500f + y, 0))
        send(MotionEvent.ACTION_DOWN, 0f, 0f)
        var last = 0f to 0f
        moves.forEach { move -> last = move(); send(MotionEvent.ACTION_MOVE, last.first, last.second) }
        send(MotionEvent.ACTION_UP, last.first, last.second)
        compose.idle()
    }

    @Test fun settingStartsItBallKeepsItsPlacePanelNeedsActivationAndCloseAreaTurnsItOff() {
        // the settings switch turns it off and on again
        launchChat(compose).tap("设置")
        val switch = compose.onNode(isToggleable() and hasText("悬浮助手"))
        switch.performScrollTo().performClick()
        compose.until { shadowOf(app).nextStoppedService != null }
        serviceStarted()
        switch.performClick()
        compose.until { serviceStarted() }

        val first = create()
        val service = first.get()
        compose.idle()
        val ball = service.bubbleManager.ballView
        assertTrue(ball.isAttachedToWindow)
        val (x0, y0) = ball.place.let { it.x to it.y }

        // tap: the panel opens; a typed command needs activation, which only a licence server gives
        ball.performClick()
        compose.idle()
        assertTrue(service.panelManager.isVisible())
        service.panelManager.inputField.setText("打开设置")
        service.panelManager.sendButton.performClick()
        compose.until { ShadowToast.getTextOfLatestToast() == "请先激活设备" }
        assertTrue(app.taskRepository.tasks.value.none { it.prompt == "打开设置" })

        // a drag elsewhere saves the place; the next start shows the ball there
        drag(ball, { 60f to 130f }, { 120f to 260f })
        compose.until { runBlocking { preferences.floatingBallY.first() } == y0 + 260 }
        assertEquals(x0 + 120, runBlocking { preferences.floatingBallX.first() })
        first.destroy()
        val again = create().get()
        val ballAgain = again.bubbleManager.ballView
        compose.until { ballAgain.place.y == y0 + 260 }
        assertEquals(x0 + 120, ballAgain.place.x)

        // a drag onto the close area saves the setting off and stops the service
        val from = WindowManager.LayoutParams().apply { copyFrom(ballAgain.place) }
        drag(ballAgain, { 40f to 40f }, {
            // the close area shows once the drag starts: aim the ball's centre at its centre
            val close = again.bubbleManager.closeAreaView.place
            (close.x + close.width / 2 - (from.x + from.width / 2)).toFloat() to
                (close.y + close.height / 2 - (from.y + from.height / 2)).toFloat()
        })
        compose.until { shadowOf(again).isStoppedBySelf }
        assertFalse(runBlocking { preferences.floatingAssistantEnabled.first() })
        assertFalse(again.bubbleManager.closeAreaView.isAttachedToWindow)
    }

    @Test fun anExpiredActivationIsOffFromTheAppsStartAndThePanelRefusesCommands() {
        // stored: an activation whose date has passed; the backend is unreachable. The app starts.
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking {
            preferences.saveBackendBaseUrl("http://127.0.0.1:$closedPort/api")
            preferences.saveActivationStatus(true, "2020-01-01 00:00:00", "EXPIRED-CODE")
        }
        app.onCreate()
        compose.until { runBlocking { !preferences.isActivated().first() } && !app.activationManager.isActivatedState.value }

        val service = create().get()
        compose.idle()
        service.bubbleManager.ballView.performClick()
        compose.idle()
        service.panelManager.inputField.setText("回到桌面")
        service.panelManager.sendButton.performClick()
        compose.until { ShadowToast.getTextOfLatestToast() == "请先激活设备" }
        assertTrue(app.taskRepository.tasks.value.none { it.prompt == "回到桌面" })
    }

    @Test fun runInstructionActionReportsTheDisabledAccessibilityService() {
        // started by the screenshot screen's rehearsal: the set is replayed, here refused
        val intent = Intent(app, FloatingAssistantService::class.java)
            .setAction(FloatingAssistantService.ACTION_RUN_INSTRUCTION)
            .putExtra(FloatingAssistantService.EXTRA_INSTRUCTION_ID, "missing-set")
        val service = create(intent).get()
        compose.until { app.agentRuntime.uiState.value.error != null }
        assertEquals("无障碍服务未开启，请先在设置中开启", app.agentRuntime.uiState.value.error)
        assertEquals("无障碍服务未开启，请先在设置中开启", service.stateManager.state.value.statusText)
    }
}
