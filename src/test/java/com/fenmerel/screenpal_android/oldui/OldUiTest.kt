/*
 * Drives the old main screen under Robolectric by clicking Compose semantics nodes, then checks
 * the outcome in the instruction repository, in toasts and in the shadow application's queue of
 * service start requests. Each test launches MainActivity with EXTRA_OLD_UI set, except the first,
 * which also reaches the screen through the settings link. The helpers share the compose rule and
 * that start-request queue. clearServices has to run before the click whose request nextService is
 * meant to take; otherwise an earlier request comes back first. The screenshot test also runs a
 * local HTTPS host mapping so the screen's fixed model address reaches a local chat-model server.
 */
package com.fenmerel.screenpal_android.oldui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.MainActivity
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.data.preference.TaskStep
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import com.fenmerel.screenpal_android.recording.RecordingPlaybackService
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.testing.HttpsHosts
import com.fenmerel.screenpal_android.stubs.model.ChatModelServer
import com.fenmerel.screenpal_android.voice.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** J20 (old main screen) and J19 (instruction from screenshots), used through the app. */
@RunWith(RobolectricTestRunner::class)
class OldUiTest {
    /**
     * Order 0 makes the backend rule the outer one: it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so the application context is looked up again on each use.
     */
    private val app: ScreenPalApplication get() = ApplicationProvider.getApplicationContext()
    private val repository get() = app.instructionRepository

    /**
     * Takes only the first emission of the flow, so each call is a one-off snapshot that blocks
     * until the repository answers.
     */
    private fun sets() = runBlocking { repository.getAllInstructionSets().first() }

    /** Opens the old main screen the way the settings link starts it. */
    private fun oldUi(block: (AppDriver) -> Unit) =
        AppDriver(compose).launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OLD_UI, true)).use(block)

    /**
     * A bottom-bar tab or other clickable item with exactly this text (an extended FAB's label is
     * only in the unmerged tree; driver.click would take the empty list's hint that names it).
     */
    private fun tap(text: String) {
        // hasText matches the whole text, not a substring, and only nodes that take a click count,
        // in the merged tree.
        val clickable = compose.onAllNodes(hasText(text) and hasClickAction())
        // If nothing clickable matches, the first unmerged node with this text is taken; when that
        // list is empty too, indexing [0] fails the test.
        val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0]
        else compose.onAllNodesWithText(text, useUnmergedTree = true)[0]
        node.performClick()
        // Lets recomposition and the main looper settle so the next lookup sees the screen after
        // the click.
        compose.waitForIdle()
    }

    private fun tapIcon(description: String) {
        // Only the first match in the merged tree is clicked, so a description shared by several
        // list items hits the top one.
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        compose.waitForIdle()
    }

    /** Waits until [condition] holds, letting the main looper run (the app's coroutines resume there). */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Waits for the next service start request and takes it. */
    private fun nextService(): Intent {
        // peekNextStartedService leaves the request in the queue; the next line takes it.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    private fun clearServices() {
        // Each nextStartedService call removes one request; the loop stops on null, leaving the
        // queue empty.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    @Test fun settingsLinkOpensOldMainScreenAndEachTabShowsItsContent() {
        runBlocking {
            // Preferences and the task are stored before any launch, so the first screen already
            // reads them.
            PreferencesRepository(app).savePermissionGuideShown(true)
            PreferencesRepository(app).saveDeveloperModeEnabled(true)
            app.taskRepository.addTask(Task(prompt = "打开设置查看电量"))
        }
        AppDriver(compose).launch().use { driver ->
            waitUntil { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
            tapIcon("设置")
            // The link text appears only after the settings icon has been tapped.
            driver.waitFor("进入旧版UI")
            driver.click("进入旧版UI")
            // The link reopens MainActivity itself rather than another activity class.
            assertEquals(MainActivity::class.java.name, driver.onTop { it.javaClass.name })
            driver.waitFor("AI 模型")
        }
        // A second launch goes straight in through the extra and visits each bottom tab in turn,
        // checking a text that belongs to that tab.
        oldUi { driver ->
            driver.waitFor("打开设置查看电量")
            tap("指令库")
            driver.waitFor("日常结构化指令")
            assertTrue(driver.texts().any { it.contains("搜索技能") })
            tap("AI 模型")
            driver.waitFor("指令广场")
            tap("设置")
            driver.waitFor("权限管理")
        }
    }

    @Test fun homeTabListensForTheWakeWordOnlyOnAnActivatedDevice() {
        // the wake word is on by default; this device is not activated: nothing listens, so no
        // spoken command can start a task, and the screen says why
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        oldUi { driver ->
            driver.waitFor("首页")
            waitUntil { ShadowToast.getTextOfLatestToast() == "请先激活设备" }
            // No SpeechRecognizer was ever created while the toast was shown.
            assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        }
    }

    @Test fun taskSavedAsInstructionSetAppearsInLibraryAndPlays() {
        runBlocking {
            // Of these four steps the saved set keeps only tap and type: the step with success =
            // false and the finish step are dropped.
            app.taskRepository.addTask(
                Task(
                    prompt = "给妈妈发消息",
                    steps = listOf(
                        TaskStep("点击输入框", action = """{"action_type":"do","action":"tap","element":[500,250]}"""),
                        TaskStep("输入问候", action = """{"action_type":"do","action":"type","text":"晚上好"}"""),
                        TaskStep("点错了", action = """{"action":"tap","element":[1,1]}""", success = false),
                        TaskStep("完成", action = """{"action_type":"finish","message":"已发送"}""")
                    )
                )
            )
        }
        oldUi { driver ->
            driver.waitFor("给妈妈发消息")
            driver.click("给妈妈发消息")
            driver.waitFor("保存为指令集")
            driver.click("保存为指令集")
            // Saving runs asynchronously, so the test polls the repository instead of reading it
            // once.
            waitUntil { sets().any { it.title == "给妈妈发消息" } }
            val set = sets().single { it.title == "给妈妈发消息" }
            val steps = runBlocking { repository.getStepsForInstructionSet(set.id) }
            val metrics = app.resources.displayMetrics
            assertEquals(listOf("tap", "type"), steps.map { it.type })
            // The element [500, 250] becomes half the display width and a quarter of its height,
            // so element values act as thousandths of the screen; on a 1080-pixel-wide display x
            // would be 540.
            assertEquals(metrics.widthPixels / 2, JSONObject(steps[0].params).getInt("x"))
            assertEquals(metrics.heightPixels / 4, JSONObject(steps[0].params).getInt("y"))
            assertEquals("晚上好", JSONObject(steps[1].params).getString("text"))

            // Back from the task detail to the main tabs before opening the library.
            driver.back()
            tap("指令库")
            tap("日常结构化指令")
            driver.waitFor("给妈妈发消息")
            // Empties the start-request queue so the next request taken is the one the play button
            // makes.
            clearServices()
            tapIcon("播放")
            val playback = nextService()
            assertEquals(RecordingPlaybackService::class.java.name, playback.component?.className)
            // The playback service receives the set's id, not its steps.
            assertEquals(set.id, playback.getStringExtra(RecordingPlaybackService.EXTRA_INSTRUCTION_SET_ID))
        }
    }

    @Test fun publishedInstructionIsImportedFromTheCommunitySquare() {
        // The set is saved with its steps before the screen opens, so the library lists it on
        // first load.
        val original = InstructionSetEntity(title = "打开蓝牙", description = "设置里打开蓝牙", deviceInfo = "1080x2400")
        runBlocking {
            repository.saveInstructionSet(
                original,
                listOf(InstructionStepEntity(instructionSetId = original.id, stepOrder = 0, type = "tap", params = """{"x":100,"y":200}""", description = "点蓝牙"))
            )
        }
        oldUi { driver ->
            driver.waitFor("首页")
            tap("指令库")
            tap("日常结构化指令")
            driver.waitFor("打开蓝牙")
            tapIcon("发布")
            driver.waitFor("发布到社区")
            tap("发布")
            // Exactly one set exists at this point, so single() also checks that publishing did
            // not create a copy.
            waitUntil { sets().single().isPublished }

            // The "AI 模型" tab shows the published entry, where the first test saw "指令广场".
            tap("AI 模型")
            driver.waitFor("打开蓝牙")
            tap("打开蓝牙")
            driver.waitFor("共 1 步")
            // the import count can't be reported: the import itself still succeeds
            backend.server.stop()
            tap("导入")
            // The import adds a second set with its own id next to the original.
            waitUntil { sets().size == 2 }
            waitUntil { ShadowToast.getTextOfLatestToast() == "已导入到指令库" }
            val imported = sets().single { it.id != original.id }
            assertEquals("打开蓝牙", imported.title)
            val step = runBlocking { repository.getStepsForInstructionSet(imported.id) }.single()
            assertEquals("tap", step.type)
            // The step's params survive the round trip unchanged.
            assertEquals(200, JSONObject(step.params).getInt("y"))
        }
    }

    @Test fun screenshotsArePlannedByTheModelRehearsedAndSavedToTheLibrary() {
        // The screen's constant model address reaches the chat-model stand-in on this machine.
        val model = ChatModelServer().start()
        // The host's requests are forwarded to the local server's address with the trailing /v1
        // removed.
        HttpsHosts.start(mapOf("dashscope.aliyuncs.com" to HttpsHosts.forwardTo(model.baseUrl.removeSuffix("/v1"))))
        try {
            planRehearseAndSave(model)
        } finally {
            HttpsHosts.stop()
            model.stop()
        }
    }

    private fun planRehearseAndSave(model: ChatModelServer) {
        // The key is stored before the screen opens, so the planning request can be built with it.
        runBlocking { PreferencesRepository(app).saveApiKey("sk-test") }
        // Overlay drawing is allowed before the rehearsal starts the floating assistant.
        ShadowSettings.setCanDrawOverlays(true)
        // Two blank 720x1280 PNG files; that size shows up in the prompt as "截图尺寸：720x1280".
        val screenshots = (1..2).map {
            Uri.fromFile(File.createTempFile("shot", ".png").apply { ImageIO.write(BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB), "png", this) })
        }
        val accessibility = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
        // onServiceConnected is invoked by reflection, as Android would do once the service is
        // bound.
        ReflectionHelpers.callInstanceMethod<Unit>(accessibility, "onServiceConnected")
        // Only created here; it is started later with the intent the rehearsal asks Android to
        // send.
        val floating = Robolectric.buildService(FloatingAssistantService::class.java).create()
        try {
            oldUi { driver ->
                driver.waitFor("首页")
                tap("指令库")
                tap("日常结构化指令")
                tap("创建指令")
                driver.waitFor("任务描述")
                // the content starts below the top bar
                val barBottom = compose.onAllNodesWithText("创建指令").fetchSemanticsNodes().single().boundsInRoot.bottom
                assertTrue(compose.onAllNodesWithText("截图生成").fetchSemanticsNodes().single().boundsInRoot.top >= barBottom)
                driver.type("打开微信，然后点击发现")
                driver.click("生成规划")
                // Asking for a plan before any screenshot is chosen only shows a toast.
                assertEquals("请上传截图", ShadowToast.getTextOfLatestToast())

                // The photo picker is outside the app: answer its request with two screenshots.
                tap("选择截图")
                driver.onTop { activity ->
                    val request = shadowOf(activity).nextStartedActivityForResult
                    // Both URIs go in clipData, the first as the initial item and the second added
                    // after it.
                    val picked = Intent().apply { clipData = ClipData.newRawUri(null, screenshots[0]).apply { addItem(ClipData.Item(screenshots[1])) } }
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
                }
                driver.waitFor("2 张已选")
                driver.click("生成规划")
                driver.waitFor("步骤 2")
                // single() asserts exactly one request reached the model; the prompt carries both
                // the typed description and the image size.
                val prompt = model.prompts.single()
                assertTrue(prompt.contains("任务描述：打开微信，然后点击发现") && prompt.contains("截图尺寸：720x1280"))

                // Rehearse twice (the first result dismissed), as Android starts the floating assistant for each.
                repeat(2) { round ->
                    clearServices()
                    driver.click("预演")
                    val rehearsal = nextService()
                    assertEquals(FloatingAssistantService.ACTION_RUN_INSTRUCTION, rehearsal.action)
                    // Each round passes a new start id (1, then 2), as Android does for repeated
                    // starts.
                    floating.withIntent(rehearsal).startCommand(0, round + 1)
                    compose.until(20_000) { driver.texts().any { "预演完成" in it } }
                    // The floating service holds the two planned step names in order.
                    assertEquals(listOf("打开微信", "点击发现"), floating.get().stepsManager.steps)
                    // The first result is cancelled and only the second is saved.
                    tap(if (round == 0) "取消" else "保存")
                }
                driver.waitFor("日常结构化指令")
                // The save is asynchronous; the set is recognised by the fixed description that
                // saving from a rehearsal gives it.
                waitUntil { sets().any { it.description == "Generated from rehearsal history" } }
                val saved = sets().single { it.description == "Generated from rehearsal history" }
                val steps = runBlocking { repository.getStepsForInstructionSet(saved.id) }
                assertEquals(listOf("打开微信", "点击发现"), steps.map { it.description })
                assertEquals(listOf("tap", "tap"), steps.map { it.type })
                // The planned tap lands at half the display width.
                assertEquals(app.resources.displayMetrics.widthPixels / 2, JSONObject(steps[0].params).getInt("x"))
                // No set in the library is left without steps, so the cancelled round saved
                // nothing empty.
                assertTrue(sets().none { runBlocking { repository.getStepsForInstructionSet(it.id) }.isEmpty() })
            }
        } finally {
            // Both services are torn down even if an assertion failed inside the UI block.
            floating.destroy()
            accessibility.onDestroy()
        }
    }
}
