/*
 * Drives OperationGuard through Robolectric shadows for connectivity, overlay and runtime
 * permissions, and a bound accessibility service, plus stored preferences. checkWithResult makes
 * only the checks it is asked for and reports the first that fails, so one test clears the
 * failures one at a time to show their order. check takes flags that describe app state and shows
 * a toast when it refuses. guard runs an action only when the screen can be driven. Shadow state
 * set in one step carries into the next, so the order of steps inside each test matters.
 */
package com.fenmerel.screenpal_android.util

import android.Manifest
import android.net.ConnectivityManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** OperationGuard: each check's failure, the order they are reported in, and the state rules of check(). */
@RunWith(RobolectricTestRunner::class)
class OperationGuardTest {
    private val app = ApplicationProvider.getApplicationContext<ScreenPalApplication>()
    private val guard = OperationGuard(app)

    /**
     * Set once connectAccessibility binds the service, so disconnect can unbind it after each
     * test.
     */
    private var service: ScreenPalAccessibilityService? = null

    /** The system binds the accessibility service (what switching it on in settings does). */
    private fun connectAccessibility() {
        // Builds the service and calls its onServiceConnected through reflection, as the system
        // does when it binds.
        service = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
            .also { ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected") }
    }

    @After fun disconnect() {
        // Unbinds the service that connectAccessibility built; the null-safe call does nothing in
        // tests that never connected.
        service?.onUnbind(null)
    }

    /**
     * Requests the five checks the ordering test walks through and returns only the failure, or
     * null when all of them pass.
     */
    private suspend fun checkAll() = guard.checkWithResult(
        needNetwork = true, needBackend = true, needAccessibility = true,
        needOverlayPermission = true, needRecordAudioPermission = true,
    ).failure

    @Test fun checkWithResultReportsTheFirstFailureInOrder() = runBlocking {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the same network can be restored once the network failure has been shown.
        val connected = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        PreferencesRepository(app).saveBackendBaseUrl("ftp://nowhere")
        // Every requested check starts out failing, so clearing the reported failure each time
        // exposes the next check in order.
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(OperationCheckFailure.NETWORK_UNAVAILABLE, checkAll())

        shadowOf(cm).setActiveNetworkInfo(connected)
        assertEquals(OperationCheckFailure.BACKEND_NOT_CONFIGURED, checkAll())

        PreferencesRepository(app).saveBackendBaseUrl("")
        assertEquals(OperationCheckFailure.ACCESSIBILITY_NOT_READY, checkAll())

        connectAccessibility()
        assertEquals(OperationCheckFailure.OVERLAY_DENIED, checkAll())

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(OperationCheckFailure.RECORD_AUDIO_DENIED, checkAll())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // This failure comes after the record-audio permission and is cleared once an API key is
        // stored below.
        assertEquals(OperationCheckFailure.AUDIO_KEY_MISSING, checkAll())
        // Recording from the skill editor may go on without a speech key.
        assertTrue(guard.checkWithResult(needRecordAudioPermission = true, allowMissingAudioKeyForRecording = true).passed)

        PreferencesRepository(app).saveApiKey("sk-llm")
        val result = guard.checkWithResult(
            needNetwork = true, needBackend = true, needAccessibility = true,
            needOverlayPermission = true, needRecordAudioPermission = true,
        )
        assertTrue(result.passed)
        assertEquals(null, result.failure)
        // Checks not asked for are not made.
        ShadowSettings.setCanDrawOverlays(false)
        assertTrue(guard.checkWithResult(needAccessibility = true).passed)
    }

    @Test fun checkRefusesWithoutActivationOrKeyAndWhileATaskIsBusy() = runBlocking {
        // Turning the wake word on needs activation (the settings switch's call).
        assertFalse(guard.check(allowAI = true, requireWakeup = true, hasApiKey = "sk", isActivated = false))
        // The refusal is reported through a toast carrying the activation string resource.
        assertEquals(app.getString(com.fenmerel.screenpal_android.R.string.please_activate_first), ShadowToast.getTextOfLatestToast())
        // A key made only of whitespace counts as missing, even on an activated device.
        assertFalse(guard.check(allowAI = true, requireWakeup = true, hasApiKey = " ", isActivated = true))
        assertTrue(guard.check(allowAI = true, requireWakeup = true, hasApiKey = "sk", isActivated = true))

        // A running task blocks a new operation unless it is waiting for the user.
        assertFalse(guard.check(isTaskRunning = true))
        assertTrue(guard.check(isTaskRunning = true, awaitingUserReply = true))
        // The wake-word handler's call passes while no task runs.
        assertTrue(guard.check(isTaskRunning = false, isPlanReady = true, awaitingStepApproval = true,
            awaitingUserReply = true, awaitingGoalApproval = true))
    }

    @Test fun guardRunsTheActionOnlyWhenTheScreenCanBeDriven() {
        var ran = 0
        // Nothing is connected yet, so the action is skipped.
        guard.guard("FLOAT_RECORD") { ran++ }
        assertEquals(0, ran)
        connectAccessibility()
        ShadowSettings.setCanDrawOverlays(false)
        // Accessibility alone is not enough; overlay permission is also required.
        guard.guard("FLOAT_RECORD") { ran++ }
        assertEquals(0, ran)
        ShadowSettings.setCanDrawOverlays(true)
        guard.guard("FLOAT_RECORD") { ran++ }
        // The counter shows the action ran exactly once across the three calls.
        assertEquals(1, ran)
    }
}
