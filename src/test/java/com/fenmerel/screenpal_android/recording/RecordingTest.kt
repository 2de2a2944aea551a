/*
 * Exercises recording and playback under Robolectric, partly through the old main screen and
 * partly by pressing the recorder's overlay views directly. RecordingService and
 * RecordingPlaybackService are started by hand from the start requests the app queues, and their
 * controllers are kept in services so that @After destroys whatever is still running. Touches are
 * injected with MotionEvents on the recorder's touch layer, and text through an accessibility
 * event. The Robolectric main-looper clock is moved forward with advance, so uptimeMillis readings
 * give the exact delays that the editor shows and the saved steps keep. Each test reads its
 * results from the instruction repository, from RecordingService.lastRecordingResult or from the
 * gestures the accessibility shadow recorded.
 */
package com.fenmerel.screenpal_android.recording

import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.MainActivity
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** J18: recording through the overlay, editing, insert by re-recording, and playback, used through the old UI. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * Order 0 makes the backend rule wrap the compose rule: set up first, torn down last.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Read once when the test instance is created; Robolectric gives each test its own
     * application.
     */
    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    /**
     * Set only by connectAccessibility; stays null in tests that never connect the service.
     */
    private var accessibility: ScreenPalAccessibilityService? = null
    /**
     * Controllers of services started by startedService; stop() takes a recorder out of the list
     * so it is not destroyed twice.
     */
    private val services = ArrayList<ServiceController<*>>()

    /**
     * Runs before each test, ahead of any overlay the recorder or player would add.
     */
    @Before fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    @After fun stopServices() {
        // Destroys every service still listed, then the accessibility service if one was
        // connected.
        services.forEach { it.destroy() }
        accessibility?.onDestroy()
        // the process's last recording would open in the next test's old main screen
        RecordingService.lastRecordingResult = null
    }

    private fun connectAccessibility() = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
        .also {
            // Called by reflection, as Android would call it once the service is bound; the
            // instance is kept for teardown.
            ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected")
            accessibility = it
        }

    private fun sets() = runBlocking { app.instructionRepository.getAllInstructionSets().first() }
    /**
     * Reads the steps of one set with a blocking call.
     */
    private fun steps(set: InstructionSetEntity) = runBlocking { app.instructionRepository.getStepsForInstructionSet(set.id) }

    private fun oldUi(block: (AppDriver) -> Unit) {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OLD_UI, true)
        // The driver is stored in the field so tap can list the screen's texts when it fails; use
        // closes the driver after the block.
        AppDriver(compose).use { driver = it; block(it.launch(intent)) }
    }

    private var driver: AppDriver? = null

    private fun tap(text: String) {
        // Exact text and a click action, matched in the merged tree first.
        val clickable = compose.onAllNodes(hasText(text) and hasClickAction())
        // an extended FAB's label is only in the unmerged tree
        val nodes = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else compose.onAllNodesWithText(text, useUnmergedTree = true)
        // Fails with the current screen texts instead of an index error when neither tree has the
        // text.
        if (nodes.fetchSemanticsNodes().isEmpty()) throw AssertionError("no [$text] in ${driver?.texts()}")
        nodes[0].performClick()
        compose.waitForIdle()
    }

    /** The button [label] of the action card showing [card]. */
    private fun tapOnCard(card: String, label: String) {
        // Scrolls the list until the card is composed, since lazy items off screen have no nodes.
        list().performScrollToNode(hasText(card, substring = true))
        // The button must lie inside the card's subtree, so the same label on other cards is not
        // picked.
        compose.onNode(hasText(label) and hasAnyAncestor(hasText(card, substring = true))).performClick()
        compose.waitForIdle()
    }

    /**
     * onNode expects exactly one node with a scroll-to-index action, so a second scrollable list
     * would fail this lookup.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    /**
     * Substring match over the merged tree; true if any node contains the text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Moves the main looper's clock forward and runs the tasks that come due, so
     * SystemClock.uptimeMillis moves by ms.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the service the app asked Android to start, as Android would. */
    private inline fun <reified T : android.app.Service> startedService(): T {
        var intent: Intent? = null
        compose.waitUntil(10_000) {
            // other services the app starts (the floating assistant) are passed over
            intent = shadowOf(app).nextStartedService?.takeIf { it.component?.className == T::class.java.name }
            intent != null
        }
        // Creates the service with the app's intent and delivers one start command with flags 0
        // and start id 1.
        val controller = Robolectric.buildService(T::class.java, intent).create().startCommand(0, 1)
        services += controller
        return controller.get()
    }

    private fun View.press(id: Int) {
        // The view must exist under this id, otherwise requireViewById throws; 10 ms then pass so
        // posted work runs.
        requireViewById<View>(id).performClick()
        advance(10)
    }

    /** Stops the recording; Android then destroys the service that stopped itself. */
    private fun RecordingService.stop() {
        // The stop button is pressed on the overlay, and the service must have called stopSelf.
        controlView!!.press(R.id.btnStop)
        assert(shadowOf(this).isStoppedBySelf)
        // Looks the controller up by identity and removes it from the list before destroying it.
        services.removeAt(services.indexOfFirst { it.get() === this }).destroy()
    }

    /**
     * A finger on the recording layer: down at the first point, held [holdMs], then through the other
     * points. Returns the time it went down.
     */
    private fun RecordingService.finger(vararg points: Pair<Float, Float>, holdMs: Long = 50): Long {
        val layer = touchLayer!!
        // All events share this down time, while each takes the current uptime as its event time.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, point: Pair<Float, Float>) =
            layer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.first, point.second, 0))
        send(MotionEvent.ACTION_DOWN, points.first())
        // The hold sits between down and the first move; for a single point it separates down from
        // up.
        advance(holdMs)
        // Each move is followed by 50 ms; four points with the default hold take 50 + 3 × 50 = 200
        // ms from down to up.
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it); advance(50) }
        // Up is sent at the last point with no further wait.
        send(MotionEvent.ACTION_UP, points.last())
        return down
    }

    private fun typeText(text: String) = accessibility!!.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply { this.text.add(text) }
    )

    @Test fun recordedTapSwipeAndTextOpenInTheEditorWithTheirTimingAndTheEditsAreSaved() {
        connectAccessibility()
        oldUi { driver ->
            driver.waitFor("指令库")
            tap("指令库")
            tap("日常结构化指令")
            tap("创建指令")
            tap("屏幕录制")
            tap("开始录制")
            val recorder = startedService<RecordingService>()
            // Taken just before Start, so the first action's delay is counted from this instant.
            val startedAt = SystemClock.uptimeMillis()
            recorder.controlView!!.press(R.id.btnStart)
            advance(1000)
            // finger returns its down time, and the editor's intervals are differences between
            // these down times.
            val tapAt = recorder.finger(100f to 200f)                     // tap at ~1.0 s
            advance(1450)
            val swipeAt = recorder.finger(300f to 400f, 300f to 350f, 300f to 250f, 300f to 150f) // at ~2.5 s
            advance(1800)
            val typedAt = SystemClock.uptimeMillis()
            typeText("hello")                                              // text at ~4.5 s
            // Three actions are counted right after the text event: the tap, the swipe and the
            // text.
            assertEquals("已录制 3 个操作", recorder.controlView!!.requireViewById<TextView>(R.id.tvActionCount).text)
            advance(500)
            recorder.stop()
            // the touches went on to the app below through the accessibility service
            assertEquals(2, shadowOf(accessibility!!).gesturesDispatched.size)

            driver.waitFor("编辑录制")
            // Each card shows its interval as +Nms, counted from the previous action or, for the
            // first, from the start.
            listOf("点击", "(100, 200)", "+${tapAt - startedAt}ms", "滑动", "(300, 400) → (300, 150)", "+${swipeAt - tapAt}ms")
                .forEach { assert(shows(it)) { "$it missing in ${driver.texts()}" } }
            // The text card lies below the visible part of the list, so it is scrolled into view
            // before its interval is checked.
            list().performScrollToNode(hasText("“hello”", substring = true))
            assert(shows("+${typedAt - swipeAt}ms")) { "${driver.texts()}" }

            // delete the swipe; its time goes to the text input, whose interval is then set to 0.8 s
            tapOnCard("(300, 400) → (300, 150)", "删除")
            compose.waitUntil { !shows("滑动") }
            // With the swipe gone the text's interval is counted from the tap: typedAt − tapAt.
            assert(shows("+${typedAt - tapAt}ms")) { "${driver.texts()}" }
            compose.onNodeWithText("“hello”", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            // Drives the interval slider through its progress action, setting 800 ms.
            compose.onNodeWithContentDescription("间隔").performSemanticsAction(SemanticsActions.SetProgress) { it(800f) }
            compose.waitUntil { shows("+800ms") }

            // the preview at 2.0× plays these 1.8 s in 0.9 s
            compose.onNodeWithContentDescription("预览").performClick()
            tap("2.0×")
            // With manual clock control, frames advance only through advanceTimeBy.
            compose.mainClock.autoAdvance = false
            compose.onNodeWithContentDescription("播放").performClick()
            compose.mainClock.advanceTimeBy(600)
            // At 600 ms the pause button is still shown, so playback has not ended yet.
            assert(compose.onAllNodes(hasContentDescription("暂停")).fetchSemanticsNodes().isNotEmpty()) { "ended early" }
            compose.mainClock.advanceTimeBy(600)
            // After 1200 ms in all, playback has ended and the play button is back.
            compose.onNodeWithContentDescription("播放").assertExists()
            // Automatic advancing is restored before later waits, which depend on it.
            compose.mainClock.autoAdvance = true
            driver.back()

            tap("保存")
            // The name is typed into the dialog field whose text is "名称".
            compose.onNode(hasSetTextAction() and hasText("名称")).performTextInput("我的录制")
            tap("确定")
            compose.waitUntil(10_000) { sets().any { it.title == "我的录制" } }
            val set = sets().single { it.title == "我的录制" }
            assertEquals("录制生成", set.description)
            val saved = steps(set)
            assertEquals(listOf("tap", "type"), saved.map { it.type })
            // The first delay is the recorded time from Start to the tap; the second is the 800 ms
            // set by hand.
            assertEquals(listOf(tapAt - startedAt, 800L), saved.map { it.delayMs })
            assertEquals(100, JSONObject(saved[0].params).getInt("x"))
            assertEquals("hello", JSONObject(saved[1].params).getString("text"))
        }
    }

    @Test fun insertingByReRecordingPutsTheNewActionInPlace() {
        // A set of two taps with delays of 500 and 700 ms, saved before the screen opens.
        val set = InstructionSetEntity(title = "两次点击", description = "录制生成", deviceInfo = "1080x2400")
        runBlocking {
            app.instructionRepository.saveInstructionSet(set, listOf(
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 0, type = "tap", params = """{"x":100,"y":100}""", delayMs = 500),
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 1, type = "tap", params = """{"x":300,"y":300}""", delayMs = 700),
            ))
        }
        connectAccessibility()
        oldUi { driver ->
            driver.waitFor("指令库")
            tap("指令库")
            tap("结构化指令")
            driver.waitFor("两次点击")
            tap("两次点击")
            driver.waitFor("编辑录制")
            // Choosing "后插" on the first card, then confirming, starts a new recording.
            tapOnCard("(100, 100)", "后插")
            tap("确定")
            val recorder = startedService<RecordingService>()
            val startedAt = SystemClock.uptimeMillis()
            recorder.controlView!!.press(R.id.btnStart)
            advance(1000)
            // Held for 700 ms, this press is saved as a longPress step.
            val pressedAt = recorder.finger(50f to 60f, holdMs = 700)     // a long press
            recorder.finger(70f to 80f)                                    // only the first action is inserted
            recorder.stop()
            // The editor shows the inserted action once the recorder has stopped.
            compose.waitUntil(10_000) { shows("(50, 60)") }
            assertEquals("只插入了录到的第一个操作", ShadowToast.getTextOfLatestToast())
            // The recording's result is not left behind in lastRecordingResult after the insert.
            assertNull(RecordingService.lastRecordingResult)

            tap("保存")
            tap("确定")
            compose.waitUntil(10_000) { steps(set).size == 3 }
            val saved = steps(set)
            // The new step sits between the two old ones.
            assertEquals(listOf("tap", "longPress", "tap"), saved.map { it.type })
            // The inserted step's delay runs from Start to the long press; its neighbours keep
            // their 500 and 700 ms.
            assertEquals(listOf(500L, pressedAt - startedAt, 700L), saved.map { it.delayMs })
            assertEquals(50, JSONObject(saved[1].params).getInt("x"))
        }
    }

    @Test fun playbackPerformsTheSavedGesturesThroughTheAccessibilityServiceInOrder() {
        val metrics = app.resources.displayMetrics
        // deviceInfo carries this display's size; the asserted gesture bounds equal the saved
        // coordinates.
        val set = InstructionSetEntity(title = "回放测试", deviceInfo = "${metrics.widthPixels}x${metrics.heightPixels}")
        runBlocking {
            app.instructionRepository.saveInstructionSet(set, listOf(
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 0, type = "tap", params = """{"x":30,"y":40}""", delayMs = 100),
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 1, type = "swipe",
                    params = """{"path":[{"x":100,"y":400},{"x":100,"y":100}],"duration":300}""", delayMs = 200),
                InstructionStepEntity(instructionSetId = set.id, stepOrder = 2, type = "longPress", params = """{"x":60,"y":70,"duration":800}""", delayMs = 100),
            ))
        }
        oldUi { driver ->
            driver.waitFor("指令库")
            tap("指令库")
            tap("日常结构化指令")
            driver.waitFor("回放测试")
            // The first play button in the list belongs to the only saved set.
            compose.onAllNodes(hasContentDescription("播放"))[0].performClick()
            val player = startedService<RecordingPlaybackService>()
            val control = player.controlView!!
            // The clock is advanced inside the wait so the player's looper work runs until the
            // set's title is loaded.
            compose.waitUntil(10_000) { advance(10); control.requireViewById<TextView>(R.id.tvReadyTitle).text == "回放测试" }

            // without the accessibility service nothing is played
            control.press(R.id.btnStartPlayback)
            assertEquals("请先开启无障碍服务再执行", ShadowToast.getTextOfLatestToast())

            val service = connectAccessibility()
            control.press(R.id.btnStartPlayback)
            // Each poll moves the clock 50 ms, letting the steps' delays and gesture durations
            // pass.
            compose.waitUntil(10_000) { advance(50); ShadowToast.getTextOfLatestToast() == "回放完成" }
            // Takes the first stroke of each dispatched gesture, in dispatch order.
            val gestures = shadowOf(service).gesturesDispatched.map { it.description().getStroke(0) }
            val bounds = gestures.map { RectF().also { r -> it.path.computeBounds(r, true) } }
            // The tap is sent with a 50 ms stroke, while the swipe and the long press keep their
            // saved durations.
            assertEquals(listOf(50L, 300L, 800L), gestures.map { it.duration })
            // A tap or long press is a single point, so its bounds have zero size; the swipe spans
            // x 100, y 100 to 400.
            assertEquals(listOf(RectF(30f, 40f, 30f, 40f), RectF(100f, 100f, 100f, 400f), RectF(60f, 70f, 60f, 70f)), bounds)
        }
    }

    @Test fun recorderTellsGesturesApartAndLeavesPausedTimeOut() {
        // Starts the recorder directly through its start helper, without any screen.
        RecordingService.start(app)
        val recorder = startedService<RecordingService>()
        val control = recorder.controlView!!
        val startedAt = SystemClock.uptimeMillis()
        control.press(R.id.btnStart)
        // Held 600 ms without moving, this is recorded as longPress.
        recorder.finger(10f to 10f, holdMs = 600)                          // long press
        // Held 600 ms and then moved, this becomes longPressSwipe with the path y values 20, 120
        // and 220.
        recorder.finger(20f to 20f, 20f to 120f, 20f to 220f, holdMs = 600) // held, then moved
        // While this checkbox is on, the next two taps are joined into one multiTap with two
        // points.
        control.press(R.id.checkboxBatchMultiTap)
        recorder.finger(30f to 30f)
        recorder.finger(40f to 40f)                                        // joined with the tap before
        // Turned off again, so the tap after resuming is recorded alone.
        control.press(R.id.checkboxBatchMultiTap)
        val pausedAt = SystemClock.uptimeMillis()
        control.press(R.id.btnPauseResume)
        // While paused the touch layer is removed, so finger could not be used here.
        assertNull(recorder.touchLayer)                                    // paused: touches are not caught
        // The 5 s spent paused must not count toward any timestamp.
        advance(5000)
        val resumedAt = SystemClock.uptimeMillis()
        control.press(R.id.btnPauseResume)
        val tappedAt = SystemClock.uptimeMillis()
        recorder.finger(50f to 50f)
        recorder.stop()

        val result = RecordingService.lastRecordingResult!!
        assertEquals(listOf("longPress", "longPressSwipe", "multiTap", "tap"), result.actions.map { it.actionType })
        assertEquals(2, (result.actions[2].params["points"] as List<*>).size)
        assertEquals(listOf(20, 120, 220), (result.actions[1].params["path"] as List<*>).map { (it as Map<*, *>)["y"] })
        // The last tap's timestamp is its time since Start minus the paused span, that is minus
        // about 5 s.
        assertEquals(tappedAt - startedAt - (resumedAt - pausedAt), result.actions[3].timestamp)
        // Each action's delayBefore equals the gap between its timestamp and the one before it.
        assertEquals(result.actions.map { it.timestamp }.zipWithNext { a, b -> b - a }, result.actions.drop(1).map { it.delayBefore })
    }
}
