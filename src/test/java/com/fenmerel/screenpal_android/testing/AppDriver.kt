package com.fenmerel.screenpal_android.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.MainActivity
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import java.time.Duration

/**
 * Uses the app as a person would, for the tests and the launcher: starts MainActivity as the
 * launcher does and then every activity of this app that the app starts (Robolectric only records
 * a started activity; this launches it), and acts on the Compose screen by visible text.
 */
class AppDriver(val compose: ComposeTestRule) : AutoCloseable {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scenarios = ArrayList<ActivityScenario<Activity>>()

    /** Starts the app from the launcher (or with [intent]) and follows it to the first screen. */
    fun launch(
        intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
    ): AppDriver {
        forgetEarlierApplication()
        // A wrap-content window (dialog, popup) gets the size it asks for, as on a phone. Otherwise
        // Robolectric gives it the whole screen, each layout pass measures it at two widths, a text
        // field re-lays out its text at each and asks for another pass: a dialog with a text field
        // never gets idle (AppNotIdleException).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        scenarios += ActivityScenario.launch(intent)
        follow()
        return this
    }

    /** Launches each activity of this package that was started since the last call. */
    fun follow() {
        compose.waitForIdle()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            val component = next.component
            if (component != null && component.packageName == app.packageName) {
                scenarios += ActivityScenario.launch(next)
            } else {
                println("[opened outside the app: ${next.action ?: next} ${next.data ?: ""}]")
            }
            compose.waitForIdle()
        }
        scenarios.removeAll { it.state == androidx.lifecycle.Lifecycle.State.DESTROYED }
    }

    /** The activity on top, if one is still alive. */
    fun <T> onTop(block: (Activity) -> T): T? {
        var result: T? = null
        scenarios.lastOrNull()?.onActivity { result = block(it) }
        return result
    }

    /** Clicks [text]: a clickable whose text or description is exactly it, else the first that holds it. */
    fun click(text: String) {
        val node = find(text)
        // A node below the fold of a scrolling screen would take no touch: bring it into view.
        runCatching { node.performScrollTo() }
        node.performClick()
        follow()
    }

    /** Long-presses [text], found as [click] finds it but among what takes a long press. */
    fun hold(text: String) {
        val node = find(text, SemanticsActions.OnLongClick)
        runCatching { node.performScrollTo() }
        // The finger stays down while the main thread's clock, which times the press, passes the long-press time.
        node.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        node.performTouchInput { up() }
        follow()
    }

    /**
     * On the top windows only ([touchedWindows]), as a touch reaches them: a node taking [action] (or a
     * label inside one) whose text or description is exactly [text], else the first text, unmerged text
     * or description holding it.
     */
    private fun find(text: String, action: SemanticsPropertyKey<*> = SemanticsActions.OnClick): SemanticsNodeInteraction {
        val onTop = onTopWindow()
        val takes = SemanticsMatcher.keyIsDefined(action)
        val inTaker = takes or hasAnyAncestor(takes)
        // A label under clearAndSetSemantics (Material3's extended FAB) is only in the unmerged tree;
        // icon buttons (发送, 历史记录, 停止任务, 设置) are known only by their content description.
        return listOf(
            compose.onAllNodes((hasText(text) or hasContentDescription(text)) and inTaker and onTop, useUnmergedTree = true),
            compose.onAllNodes(hasText(text, substring = true) and onTop),
            compose.onAllNodes(hasText(text, substring = true) and onTop, useUnmergedTree = true),
            compose.onAllNodes(hasContentDescription(text, substring = true) and onTop),
        ).firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
            ?: throw AssertionError("no \"$text\" on screen:\n${texts().joinToString("\n")}")
    }

    /** The top activity's windows: its own, then the dialogs and popups over it (not the overlays services show). */
    private fun topWindows(): List<View> {
        val windows = shownWindows(overApps = false)
        return windows.drop(windows.indexOf(onTop { it.window.decorView }).coerceAtLeast(0))
    }

    /**
     * The topmost window that takes focus (the activity, or a dialog or menu over it), then the popups
     * shown over it that take none (a text field's cursor handle): a touch outside those reaches it.
     */
    private fun touchedWindows(): List<View> {
        val windows = topWindows()
        return windows.drop(windows.indexOfLast {
            (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
        }.coerceAtLeast(0))
    }

    /** Nodes in the windows that take a touch ([touchedWindows]), or (keys) only in the one with focus. */
    private fun onTopWindow(keys: Boolean = false): SemanticsMatcher {
        val windows = touchedWindows().let { if (keys) it.take(1) else it }
        return SemanticsMatcher("on the top window") { (it.root as? ViewRootForTest)?.view?.rootView in windows }
    }

    /** Scrolls the top window until [text] is in view, or (no text) its largest scrolling list down by its height. */
    fun scroll(text: String) {
        val lists = compose.onAllNodes(hasScrollAction() and onTopWindow())
        val nodes = lists.fetchSemanticsNodes()
        if (text.isEmpty()) {
            val largest = nodes.indices.maxByOrNull { nodes[it].size.height } ?: throw AssertionError("nothing scrolls here")
            lists[largest].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, nodes[largest].size.height.toFloat()) }
        } else {
            nodes.indices.firstOrNull { runCatching { lists[it].performScrollToNode(hasText(text, substring = true) or hasContentDescription(text, substring = true)) }.isSuccess }
                ?: throw AssertionError("no \"$text\" in any list:\n${texts().joinToString("\n")}")
        }
        follow()
    }

    /** Presses the keyboard's action key (search, done, send...) on the focused text field of the top window that takes focus. */
    fun enter() {
        compose.onAllNodes(hasSetTextAction() and isFocused() and onTopWindow(keys = true))[0].performImeAction()
        follow()
    }

    /** Types into the focused text field of the top window that takes focus, or its only one, as the keyboard reaches it. */
    fun type(text: String) {
        val fields = hasSetTextAction() and onTopWindow(keys = true)
        val focused = compose.onAllNodes(fields and isFocused())
        val target = if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0] else compose.onAllNodes(fields)[0]
        target.performTextInput(text)
        follow()
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        try {
            compose.waitUntil(timeoutMs) {
                follow()
                compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not appear; the screen shows:\n${texts().joinToString("\n")}", e)
        }
    }

    /** Back, as a phone's: where nothing in the activity takes it, it finishes the activity and the one under it shows. */
    fun back() {
        val unhandled = onTop {
            val dispatcher = (it as androidx.activity.ComponentActivity).onBackPressedDispatcher
            !dispatcher.hasEnabledCallbacks().also { dispatcher.onBackPressed() }
        }
        if ((unhandled == true || onTop { it.isFinishing } == true) && scenarios.size > 1) {
            scenarios.removeAt(scenarios.lastIndex).close()
            scenarios.lastOrNull()?.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        }
        follow()
    }

    /** The texts on screen (the top activity's windows), in drawing order; clickable ones in brackets, text fields as <...>. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            val editable = config.getOrNull(SemanticsProperties.EditableText)?.text
            val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val clickable = config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)
            // a switch's or checkbox's state: {on}, {off}, {indeterminate}
            val state = config.getOrNull(SemanticsProperties.ToggleableState)?.let { "{${it.name.lowercase()}}" }
            val label = when {
                editable != null -> "<$editable${if (!text.isNullOrEmpty()) " | $text" else ""}>"
                !text.isNullOrEmpty() -> text
                !description.isNullOrEmpty() -> "($description)"
                else -> null
            }
            if (label != null) out += (if (clickable) "[$label]" else label) + (state?.let { " $it" } ?: "")
            else if (state != null) out += if (clickable) "[$state]" else state
            node.children.forEach(::walk)
        }
        val windows = topWindows()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().filter { (it.root as? ViewRootForTest)?.view?.rootView in windows }.forEach(::walk)
        return out
    }

    /**
     * Lifecycle's AndroidViewModelFactory keeps the first Application it saw in a static; on a
     * phone there is one per process, but every Robolectric test has its own, so drop the old one.
     */
    private fun forgetEarlierApplication() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    override fun close() {
        scenarios.asReversed().forEach { runCatching { it.close() } }
        scenarios.clear()
    }
}

/** The shown windows, in stacking order: those over other apps (system window types), or the app's own. */
fun shownWindows(overApps: Boolean): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    return ReflectionHelpers.getField<List<View>>(global, "mViews").filter {
        it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.type?.let { type -> type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW == overApps } == true
    }
}

/**
 * The compose rule for tests that run the app: remembered scopes and effects run on the main
 * thread, as on a phone. (By default a test's effects resume on whichever thread finished their
 * suspension, e.g. DataStore's IO thread, and navigation from there fails.)
 * The rule puts Main over its own test interceptor without taking that one out of the effects'
 * context; a dispatcher an effect launches on (Room's query executor, Dispatchers.IO) replaces Main
 * and so uncovers it, and the work runs on the main thread. The effects' context keeps Main alone.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appComposeRule(): ComposeTestRule =
    androidx.compose.ui.test.junit4.createEmptyComposeRule(Dispatchers.Main).also { rule ->
        val recomposer = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(rule, "environment"), "recomposer")
        val effects = ReflectionHelpers.getField<CoroutineContext>(recomposer, "effectCoroutineContext")
        // Twice: the first takes Main out, the second the rule's interceptor, kept under a sub-key.
        ReflectionHelpers.setField(recomposer, "effectCoroutineContext", effects.minusKey(ContinuationInterceptor).minusKey(ContinuationInterceptor) + Dispatchers.Main)
    }
