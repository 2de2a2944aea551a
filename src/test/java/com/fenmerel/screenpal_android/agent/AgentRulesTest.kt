/*
 * Drives the fast-track engine, the action executor and the instruction runner directly, with no
 * screen. The fast-track test registers a launcher activity so an app's label can resolve to a
 * package. The gesture test connects a real accessibility service and reads each tap back from the
 * last gesture the shadow service recorded. It first executes once with no service connected, then
 * connects one, so the order of its steps matters.
 */
package com.fenmerel.screenpal_android.agent

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.action.ActionExecutor
import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.core.agent.runner.RunnerState
import com.fenmerel.screenpal_android.core.fasttrack.FastTrackEngine
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The rules under J2 and J6: fast-track matching, and how plans and recorded steps become gestures. */
@RunWith(RobolectricTestRunner::class)
class AgentRulesTest {
    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()

    @Test fun fastTrackRulesMatchWholeCommandsAndResolveApps() {
        // The fake launcher entry maps the label the command names to a package, so that command
        // resolves to a launch plan.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.settings"; name = "Main" }
            nonLocalizedLabel = "设置"
        })
        val engine = FastTrackEngine(app)
        // The whole command matches, and the plan carries the package resolved from the launcher
        // label.
        val open = JSONObject(engine.matchAndGeneratePlan("打开设置")!!)
        assertEquals("launch", open.getString("action"))
        assertEquals("com.example.settings", open.getString("package"))
        assertEquals("home", JSONObject(engine.matchAndGeneratePlan("回到桌面")!!).getString("action"))
        // follow-up wording, an unknown app and a partial match leave the command to the model
        assertNull(engine.matchAndGeneratePlan("打开设置然后搜索蓝牙"))
        // An app name no launcher entry has gives no plan, rather than a launch of nothing.
        assertNull(engine.matchAndGeneratePlan("打开不存在的应用"))
        assertNull(engine.matchAndGeneratePlan("返回桌面看看"))
    }

    @Test fun plansAndRecordedStepsBecomeScaledGestures() = runBlocking {
        val executor = ActionExecutor(app)
        // The executor runs before any service is connected and reports this message instead of
        // acting.
        assertEquals("无障碍服务未开启", executor.execute("""{"action_type":"do","action":"back"}""", 1000, 2000).message)

        val service = Robolectric.buildService(ScreenPalAccessibilityService::class.java).create().get()
        // Connects the service as Android would after binding it; from here on, the gestures are
        // recorded by its shadow.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // A tap is a one-point stroke, so its path bounds collapse to a zero-size rectangle at the
        // tapped point.
        fun lastTap(): RectF = RectF().also {
            shadowOf(service).gesturesDispatched.last().description().getStroke(0).path.computeBounds(it, true)
        }
        // plan coordinates are 0..1000 of the screen
        assertTrue(executor.execute("""{"action_type":"do","action":"tap","element":[500,250]}""", 1000, 2000).success)
        // On a 1000x2000 screen, [500,250] maps to 500*1000/1000 = 500 and 250*2000/1000 = 500.
        assertEquals(RectF(500f, 500f, 500f, 500f), lastTap())
        val finish = executor.execute("""{"action_type":"finish","message":"好了"}""", 1000, 2000)
        // A finish action succeeds with finished set and passes its message through unchanged.
        assertTrue(finish.finished && finish.message == "好了")
        // An action the executor does not know reports no success.
        assertFalse(executor.execute("""{"action_type":"do","action":"fly"}""", 1000, 2000).success)

        // recorded pixels scale from the recording's screen; a rotated recording swaps its sides
        val runner = InstructionRunner(app)
        val tap = InstructionStepEntity(instructionSetId = "s", stepOrder = 0, type = "tap", params = """{"x":540,"y":1200}""")
        // The scale is 0.5 on each side, so 540 → 270 and 1200 → 600.
        runner.runWithSteps(listOf(tap), 540, 1200, 1080, 2400, 0)
        assertEquals(RunnerState.COMPLETED, runner.state.value)
        assertEquals(RectF(270f, 600f, 270f, 600f), lastTap())
        // The recording's sides are given as 2400x1080 with rotation 90. They are swapped back
        // before scaling, so the tap lands where the unrotated run put it.
        runner.runWithSteps(listOf(tap), 540, 1200, 2400, 1080, 90)
        assertEquals(RectF(270f, 600f, 270f, 600f), lastTap())
        // A step type the runner does not know leaves the runner in the FAILED state.
        runner.runWithSteps(listOf(tap.copy(type = "unknown")), 540, 1200, 1080, 2400, 0)
        assertEquals(RunnerState.FAILED, runner.state.value)
        service.onDestroy()
    }
}
