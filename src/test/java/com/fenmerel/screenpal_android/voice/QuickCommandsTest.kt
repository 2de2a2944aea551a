/*
 * Replays a saved three-step instruction set from the quick-commands screen in three runs. The
 * first run has no accessibility service, the second has one bound, and the third is stopped
 * partway. The set goes in through the repository, AppDriver drives the screen, and step progress
 * is read from the agent runtime's UI state.
 */
package com.fenmerel.screenpal_android.voice

import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.testing.appComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** J6: a saved instruction set replayed from the quick-commands screen. */
@RunWith(RobolectricTestRunner::class)
class QuickCommandsTest {
    @get:Rule val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()

    @Test fun replayIsRefusedWithAccessibilityOffThenRunsStepByStepToCompletionOrIsStopped() {
        // Each step links to the set through set.id, read before the set is saved. stepOrder
        // decides the order of the replay.
        val set = InstructionSetEntity(title = "回到桌面", description = "点一下再返回", deviceInfo = "1080x2400")
        runBlocking {
            app.instructionRepository.saveInstructionSet(set, listOf(
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 0, type = "tap", params = """{"x":540,"y":1200}""", description = "点击屏幕中央"),
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 1, type = "back", description = "返回", delayMs = 300),
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 2, type = "home", description = "回到桌面"),
            ))
        }
        val driver = launchChat(compose)
        // Opens History, then the quick-commands tab. The set's description appearing means the
        // list has loaded.
        driver.tap("历史记录")
        driver.click("快捷指令")
        driver.waitFor("点一下再返回")

        // accessibility off: the replay is refused with the service error
        driver.tap("回放 回到桌面")
        driver.waitFor("无障碍服务未开启")

        // accessibility on: each step's progress shows, then completion
        val service = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        val progress = mutableListOf<String>()
        driver.tap("回放 回到桌面")
        // Progress is sampled on every poll because the UI state holds only the latest message.
        // The !in check records each step once.
        compose.until(20_000) {
            app.agentRuntime.uiState.value.progressMessage.takeIf { it.startsWith("执行步骤") && it !in progress }?.let { progress += it }
            driver.texts().any { "指令集执行完成" in it }
        }
        // Steps are numbered from 1 in stepOrder order, each shown with its description.
        assertEquals(listOf("执行步骤 1: 点击屏幕中央", "执行步骤 2: 返回", "执行步骤 3: 回到桌面"), progress)

        // stopped during the second step: the replay ends with its stopped text
        driver.tap("回放 回到桌面")
        // Stop is tapped only after the second step's progress text appears, so the run is
        // interrupted partway through the set.
        compose.until { driver.texts().any { it.startsWith("执行步骤 2") } }
        driver.tap("停止")
        compose.until { driver.texts().any { "指令集执行已停止" in it } }
        // Tears down the accessibility service built for this test.
        service.onDestroy()
    }
}
