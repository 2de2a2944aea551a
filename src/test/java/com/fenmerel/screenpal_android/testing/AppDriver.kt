package com.fenmerel.screenpal_android.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.MainActivity
import org.robolectric.Shadows.shadowOf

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

    fun click(text: String) {
        // A label under clearAndSetSemantics (Material3's extended FAB) is only in the unmerged tree;
        // icon buttons (发送, 历史记录, 停止任务, 设置) are known only by their content description.
        val node = listOf(
            compose.onAllNodesWithText(text, substring = true),
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true),
            compose.onAllNodesWithContentDescription(text, substring = true),
        ).firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
            ?: throw AssertionError("no \"$text\" on screen:\n${texts().joinToString("\n")}")
        // A node below the fold of a scrolling screen would take no touch: bring it into view.
        runCatching { node.performScrollTo() }
        node.performClick()
        follow()
    }

    /** Types into the focused text field, or the only one on screen. */
    fun type(text: String) {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
        val target = if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0]
        else compose.onAllNodes(hasSetTextAction())[0]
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

    fun back() {
        onTop { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        follow()
    }

    /** The texts on screen, in drawing order; clickable ones in brackets, text fields as <...>. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            val editable = config.getOrNull(SemanticsProperties.EditableText)?.text
            val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val clickable = config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)
            val label = when {
                editable != null -> "<$editable${if (!text.isNullOrEmpty()) " | $text" else ""}>"
                !text.isNullOrEmpty() -> text
                !description.isNullOrEmpty() -> "($description)"
                else -> null
            }
            if (label != null) out += if (clickable) "[$label]" else label
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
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

/**
 * The compose rule for tests that run the app: remembered scopes and effects run on the main
 * thread, as on a phone. (By default a test's effects resume on whichever thread finished their
 * suspension, e.g. DataStore's IO thread, and navigation from there fails.)
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appComposeRule(): ComposeTestRule =
    androidx.compose.ui.test.junit4.createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)
