/*
 * Builds BackendClient from the stored backend URL and drives activation, community instructions
 * and task-stage reporting against the backend BackendRule runs. client() builds a new client on
 * each call, reading the URL setting again. The activation test also checks the toast posted on
 * the main looper. The reporting test polls the server's records because the report arrives
 * asynchronously.
 */
package com.fenmerel.screenpal_android.network

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.CommunityRepository
import com.fenmerel.screenpal_android.reporting.TaskExecutionReporter
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backend clients the app builds from its backend URL setting, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    @get:Rule val backend = BackendRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private fun client() = BackendClient(app, runBlocking { PreferencesRepository(app).getBackendBaseUrlSync() })

    /** J9: the licence server refuses; its message is shown and the device stays not activated. */
    @Test fun activationIsRefusedWithTheServerMessage() = runBlocking {
        val manager = app.activationManager
        // The code is refused: the response carries a non-200 code and the server's message. The
        // same message appears as a toast once the main looper is idled. A status fetch afterwards
        // leaves both the stored flag and the manager's flow false.
        val response = manager.activateDevice(client(), "ANY-CODE-123")
        assertNotEquals(200, response.code)
        assertEquals("激活码无效或已被使用", response.message)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("激活码无效或已被使用", ShadowToast.getTextOfLatestToast())
        manager.fetchRemoteActivationStatus(client())
        assertFalse(PreferencesRepository(app).getIsActivatedSync())
        assertFalse(manager.isActivated.first())
    }

    /** J20 server side: publish, search, like once per device, import count; a non-200 reply becomes the error shown. */
    @Test fun communityInstructionsPublishFindLikeImport() = runBlocking {
        val repository = CommunityRepository(client())
        // Steps go in as plain maps and come back the same way, hence the cast to Map when reading
        // the detail.
        val steps = listOf(mapOf("type" to "tap", "x" to 120, "y" to 300))
        val published = repository.publish("local-1", "打开蓝牙", "下拉通知栏并点蓝牙", "小王", "Pixel", listOf("系统"), steps)
        repository.publish("local-2", "发送邮件", "写一封邮件", "小李", "Pixel", emptyList(), emptyList())

        // The keyword matches only the first instruction, while the unfiltered feed counts both.
        val found = repository.getFeed(1, 10, keyword = "蓝牙")
        assertEquals(listOf(published.remoteId), found.list.map { it.remoteId })
        assertEquals(2, repository.getFeed(1, 10).total)

        val deviceId = DeviceUtils.getDeviceId(app)
        // Liking twice from one device counts once, so likeCount is 1.
        repository.interact(published.remoteId, "LIKE", deviceId)
        repository.interact(published.remoteId, "LIKE", deviceId)
        val detail = repository.getDetail(published.remoteId, deviceId)
        assertTrue(detail.isLiked)
        assertEquals(1, detail.likeCount)
        assertEquals("tap", (detail.steps!!.single() as Map<*, *>)["type"])
        // reportImport raises importCount to 1, and a detail call without a device id still reads
        // it.
        repository.reportImport(published.remoteId)
        assertEquals(1, repository.getDetail(published.remoteId).importCount)

        // CommunityRepository throws instead of returning a Result, carrying the server's message
        // as the exception message.
        try {
            repository.getDetail("no-such-id", deviceId)
            fail("a missing instruction must fail")
        } catch (e: Exception) {
            assertEquals("指令不存在", e.message)
        }
    }

    /** J2's report: each stage of a task reaches the backend with this device's id. */
    @Test fun taskExecutionStagesAreReported() {
        TaskExecutionReporter.reportInputReceived(app, "task-1", "打开设置")
        // Waits up to 10 s, checking every 50 ms; single() then also fails if the stage was
        // recorded more than once.
        val deadline = System.currentTimeMillis() + 10_000
        while (backend.server.taskExecutionRecords().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val record = backend.server.taskExecutionRecords().single()
        assertEquals("input_received", record.stage)
        assertEquals("task-1", record.taskId)
        assertEquals(DeviceUtils.getDeviceId(app), record.deviceId)
    }
}
