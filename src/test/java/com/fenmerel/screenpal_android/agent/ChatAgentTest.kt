package com.fenmerel.screenpal_android.agent

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import com.fenmerel.screenpal_android.testing.appComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.MainActivity
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.model.InstructionStep
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.testing.ChatModelRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import android.speech.tts.TextToSpeech
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** J2 chat task, J3 chat history, J17 search: typed commands run from the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatAgentTest {
    /**
     * The model rule is outermost, so its server exists before the backend rule asks it for its
     * config.
     */
    @get:Rule(order = 0) val model = ChatModelRule()
    /**
     * A lambda defers reading the model's config until the backend needs it, which is after the
     * model server has started.
     */
    @get:Rule(order = 1) val backend = BackendRule(executorModel = { model.config })
    @get:Rule(order = 2) val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private lateinit var driver: AppDriver
    private lateinit var service: ScreenPalAccessibilityService

    @Before fun start() {
        // Marking the permission guide as shown makes the launch open chat directly.
        runBlocking { PreferencesRepository(app).savePermissionGuideShown(true) }
        service = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
        // `onServiceConnected` is called reflectively, as the system would after binding. Actions
        // then reach this instance and its shadow records them.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        driver = AppDriver(compose).launch()
        // The greeting on screen means the chat screen is ready to take input.
        waitFor("你好，我能帮你做什么")
    }

    @After fun stop() {
        // Destroys the service connected in `start`, so its instance is not left behind for the
        // next test.
        service.onDestroy()
    }

    /**
     * True if any node's text contains `text` as a substring, including nodes that are not
     * displayed.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the main looper (view-model coroutines) and IO work run until [condition] holds. */
    private fun settle(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Each poll advances the main looper 50 ms of virtual time before checking, while
        // `waitUntil` bounds the whole wait at 20 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * On a timeout, the failure lists every text on screen so the cause can be read from the
     * report.
     */
    private fun waitFor(text: String) = try {
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shown(text)
        }
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not shown; screen:\n${driver.texts().joinToString("\n")}", e)
    }

    /**
     * The long-click action tells a drawer history item apart from a chat message with the same
     * text.
     */
    private fun historyItem(title: String) = hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    /** Opens the drawer and waits until its history item [title] is on screen. */
    private fun openDrawerAt(title: String): SemanticsNodeInteraction {
        compose.onNodeWithContentDescription("历史记录").performClick()
        // The item can already be in the tree while the drawer is still off screen, so the test
        // waits until it is displayed.
        val item = compose.onAllNodes(historyItem(title))[0]
        settle { runCatching { item.assertIsDisplayed() }.isSuccess }
        return item
    }

    private fun send(command: String) {
        // The first node that accepts text is taken to be the chat input.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(command)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    @Test fun fastTrackCommandRunsThroughTheAccessibilityServiceAndIsReported() {
        // the floating assistant runs too (on by default), as the system starts it for the app
        ShadowSettings.setCanDrawOverlays(true)
        // Only created, not started: this is enough to check that the result is not spoken a
        // second time.
        Robolectric.buildService(FloatingAssistantService::class.java).create()
        // Turns reading aloud on before sending, so the result of this command gets spoken.
        compose.onNodeWithContentDescription("开启朗读").performClick()
        // This command matches a fast-track rule, so no model call should happen.
        send("返回桌面")
        waitFor("已完成：回到桌面")
        // reading aloud is on: the result is spoken
        settle { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The shadow never calls the init listener itself, so the test reports a successful init
        // by hand to let speech go ahead.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        settle { tts.lastSpokenText?.contains("回到桌面") == true }
        // The home action went through the connected accessibility service exactly once.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        // The fast track bypassed the model entirely.
        assertTrue(model.server.prompts.isEmpty())
        settle { backend.server.taskExecutionRecords().any { it.stage == "task_completed" } }
        // A fast-track task records only these two stages, with nothing in between.
        assertEquals(listOf("input_received", "task_completed"), backend.server.taskExecutionRecords().map { it.stage })
        // spoken once, not once more for the floating assistant
        assertEquals(1, tts.spokenTextList.size)
    }

    @Test fun modelRoutedCommandsShowTheAnswerOrRunThePlan() {
        send("12乘3等于多少？")
        waitFor("12 乘 3 = 36")
        // the list starts below the top bar (the closed drawer's history item lies left of the screen)
        val firstMessageTop = compose.onAllNodesWithText("12乘3等于多少？").fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= 0f }.minOf { it.boundsInRoot.top }
        // The first message's top is at or below the settings button's bottom, so the top bar does
        // not cover it.
        assertTrue(firstMessageTop >= compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().single().boundsInRoot.bottom)
        // reading aloud is off: nothing is spoken
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        // a control command: planned, then the named node on screen is tapped, then finished
        val root = AccessibilityNodeInfo.obtain().apply {
            // A node with this text and bounds is what the plan's tap is aimed at.
            text = "蓝牙开关"
            setBoundsInScreen(Rect(0, 0, 200, 100))
        }
        // Every plan after this reads this one-node tree as the active window.
        shadowOf(service).setRootInActiveWindow(root)
        send("点击蓝牙开关")
        waitFor("已完成「点击蓝牙开关」，共执行 1 步")
        // Exactly one gesture: the plan's single tap, then the finish.
        assertEquals(1, shadowOf(service).gesturesDispatched.size)

        // a vague command gets the router's clarifying question and no plan
        val asked = model.server.prompts.size
        // The prompt count taken just before shows that only the router was asked.
        send("我要搜索")
        waitFor("你想让我在哪个应用里")
        // One more prompt and no more: no plan was requested for the vague command.
        assertEquals(asked + 1, model.server.prompts.size)

        // the model failing ends the task with a red message and a failure record
        model.server.stop()
        // With the model server stopped, the first model call for this command fails.
        send("搜索附近的咖啡店")
        // A failed model call still sends a failure record to the backend.
        settle { backend.server.taskExecutionRecords().lastOrNull()?.stage == "task_failed" }
        // The close button is taken as the sign that the error message is on screen.
        settle { compose.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().isNotEmpty() }
        // The failure clears the loading state, so input is usable again.
        assertFalse(app.agentRuntime.uiState.value.isLoading)
    }

    @Test fun aChatRequestCarriesTheEarlierRoundsUpToTheSetting() {
        // One round of context: each request carries only the question and answer just before it.
        runBlocking { PreferencesRepository(app).saveMaxContextRounds(1) }
        send("12乘3等于多少？")
        waitFor("12 乘 3 = 36")
        send("5加4等于多少？")
        waitFor("5 加 4 = 9")
        send("你好")
        // Three prompts, one per command: the answers take one prompt each and no plan.
        settle { model.server.prompts.size == 3 }
        val sent = model.server.prompts.last()
        // The third prompt begins with the second round's question and answer and holds nothing of
        // the first round.
        assertTrue(sent, sent.startsWith("5加4等于多少？\n5 加 4 = 9\n") && "12乘3" !in sent)
    }

    @Test fun aFinishedPlanShowsNoPendingSubtaskInTheOldTaskDetail() {
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply {
            text = "蓝牙开关"
            setBoundsInScreen(Rect(0, 0, 200, 100))
        })
        send("点击蓝牙开关")
        waitFor("已完成「点击蓝牙开关」，共执行 1 步")
        // The driver is closed before relaunching, so only one activity is on top.
        driver.close()
        // The extra opens the old UI, whose task list shows a task's details and subtasks.
        driver = AppDriver(compose).launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OLD_UI, true))
        driver.waitFor("点击蓝牙开关")
        driver.click("点击蓝牙开关")
        // The plan's single subtask is listed as COMPLETED.
        driver.waitFor("1. 点击蓝牙开关（COMPLETED）")
        assertFalse(driver.texts().any { "PENDING" in it })
    }

    @Test fun aTaskRunThroughASkillsKeySetIsSavedWithItsSteps() {
        val metrics = app.resources.displayMetrics
        // Step params are pixel coordinates, given as a JSON object with x and y.
        fun tap(x: Int, y: Int) = JSONObject().put("x", x).put("y", y).toString()
        // The set's name equals the command sent below, which is what makes the command run this
        // set.
        val keys = SkillInstructionSet(name = "打开新闻", steps = listOf(
            InstructionStep(0, "tap", tap(metrics.widthPixels / 2, metrics.heightPixels / 4), "点新闻"),
            InstructionStep(1, "tap", tap(metrics.widthPixels / 4, metrics.heightPixels / 2), "点头条"),
        ))
        // The skill stores its instruction sets as a JSON array in one column.
        runBlocking { app.database.userSkillDao().insertSkill(UserSkillEntity(id = "news", name = "新闻技能", instructionSets = Gson().toJson(listOf(keys)))) }
        send("打开新闻")
        // This message shows the task was run from the key set and not planned by the model.
        waitFor("已按技能按键集「打开新闻」完成")
        driver.close()
        driver = AppDriver(compose).launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OLD_UI, true))
        driver.waitFor("打开新闻")
        driver.click("打开新闻")
        // Saving the task turns its recorded actions back into an instruction set.
        driver.click("保存为指令集")
        val sets = app.instructionRepository.getAllInstructionSets()
        // Saving is asynchronous, so the test polls the flow until the set appears.
        settle { runBlocking { sets.first() }.any { it.title == "打开新闻" } }
        // `single` also checks that exactly one set was saved.
        val saved = runBlocking { app.instructionRepository.getStepsForInstructionSet(sets.first().single().id) }
        // the same taps, give or take the pixel lost to the 0..1000 scale
        assertEquals(keys.steps.map { it.type }, saved.map { it.type })
        keys.steps.zip(saved).forEach { (key, step) ->
            listOf("x", "y").forEach { assertEquals(JSONObject(key.params).getDouble(it), JSONObject(step.params).getDouble(it), 1.0) }
        }
    }

    /**
     * Covers both ways a running task ends early: a stop by hand and the five-minute timeout.
     */
    @Test fun stopEndsARunningTask() {
        send("等待60秒")
        // intent, plan, then the executor's first action: a 60 s wait
        settle { model.server.prompts.size == 3 }
        // The stop button opens a confirmation, and the second click confirms it.
        compose.onNodeWithContentDescription("停止任务").performClick()
        compose.onNodeWithText("停止").performClick()
        waitFor("任务已停止")
        assertFalse(app.agentRuntime.uiState.value.isLoading)
        // The stop is also written to the stored task as its note.
        settle { app.taskRepository.tasks.value.firstOrNull()?.state?.note == "任务已停止" }

        // a task still running after 5 minutes is stopped by the timeout
        send("等待400秒")
        // Three more prompts mean the new task has reached its 400 s wait.
        settle { model.server.prompts.size == 6 }
        // Jumps the main looper's clock five minutes in one step, so the timeout fires without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor("任务执行超时")
        assertFalse(app.agentRuntime.uiState.value.isLoading)
    }

    /** On Robolectric's default screen: at w360dp-h640dp the rename dialog never lets Compose get idle. */
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    @Test fun historyRenamesDeletesRerunsAndIsSearchable() {
        send("返回桌面")
        waitFor("已完成：回到桌面")
        // Marking the answer as helpful is stored as feedback 1 on the last message.
        compose.onNodeWithContentDescription("有帮助").performClick()
        settle { app.agentRuntime.uiState.value.messages.last().feedback == 1 }

        // rename from the drawer's long-press menu
        openDrawerAt("返回桌面").performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("重命名")
        compose.onNodeWithText("重命名").performClick()
        // The rename field is the text field that still holds the old title.
        compose.onNode(hasSetTextAction() and hasText("返回桌面")).performTextReplacement("返回主屏幕")
        compose.onNodeWithText("确定").performClick()
        // The rename reaches the stored task, not only the drawer's label.
        settle { app.taskRepository.tasks.value.firstOrNull()?.prompt == "返回主屏幕" }

        // search finds it and opens it in chat; re-running it repeats the action
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor("搜索历史任务")
        // The query is a substring of the new title only, so a match shows that search reads the
        // renamed title.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("主屏幕")
        waitFor("已完成：回到桌面")
        compose.onNodeWithText("返回主屏幕").performClick()
        waitFor("返回主屏幕")
        // Rerun takes the first rerun button; running it again adds a second task.
        compose.onAllNodesWithContentDescription("重新执行")[0].performClick()
        // Two home actions, one per run, and loading must be over before counting tasks.
        settle { shadowOf(service).globalActionsPerformed.size == 2 && !app.agentRuntime.uiState.value.isLoading }
        assertEquals(2, app.taskRepository.tasks.value.size)

        // a new chat clears the conversation; the drawer opens a past task again
        compose.onNodeWithContentDescription("历史记录").performClick()
        // A new chat clears the conversation back to the greeting.
        compose.onNodeWithText("新对话").performClick()
        waitFor("你好，我能帮你做什么")
        // Opening a past task from the drawer brings back its finished result.
        openDrawerAt("返回主屏幕").performClick()
        waitFor("已完成：回到桌面")

        // delete both from the drawer: multi-select, select all, delete
        openDrawerAt("返回主屏幕").performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("多选")
        compose.onNodeWithText("多选").performClick()
        // Select all picks both tasks, the original and its rerun.
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithContentDescription("删除").performClick()
        // The second delete click confirms the deletion.
        compose.onNodeWithText("删除").performClick()
        settle { app.taskRepository.tasks.value.isEmpty() }
        // The drawer's empty state shows once the task list is empty.
        waitFor("暂无历史记录")
    }
}
