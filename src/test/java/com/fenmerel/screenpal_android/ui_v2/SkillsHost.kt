/*
 * Hosts the skills routes in a bare ComponentActivity built by Robolectric, so a test can start at
 * any route and move between routes by name. Its helpers wrap ComposeTestRule. waitFor and
 * waitGone poll has, which matches by substring in the unmerged tree, while click, navigate,
 * scrollTo, type and typeInto act and then wait for idle. Construction order matters: the
 * view-model factory's static field is cleared first and the activity is built next. nav is set
 * during the first composition, so it is usable only once init's waitForIdle returns.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import org.robolectric.Robolectric

/**
 * Hosts the skills area's destinations in an activity with the same route lines and entry classes
 * V2MainActivity uses, plus a "chat" destination that shows the ability-center prefill it receives.
 */
class SkillsHost(private val compose: ComposeTestRule, start: String) {
    /**
     * Assigned during the first composition in init; reading it before then throws.
     */
    lateinit var nav: NavHostController

    /**
     * AndroidViewModelFactory keeps the first Application it was given in a static field and hands
     * it to every AndroidViewModel after; a test's app must be the one its view models get.
     */
    private val forgetEarlierApplication = ViewModelProvider.AndroidViewModelFactory::class.java
        .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    /**
     * Built after the factory field is cleared, since property initializers run in declaration
     * order; setup() takes the activity to resumed.
     */
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        activity.setContent {
            MaterialTheme {
                val navController = rememberNavController().also { nav = it }
                // Created outside the NavHost with the activity as owner, so the editor route gets
                // the same instance on each visit.
                val userSkillViewModel: UserSkillViewModel = viewModel()
                NavHost(navController, startDestination = start) {
                    // Shows the value saved under the prefill key in this entry's saved state;
                    // AbilityCenterTest waits for this text after the use-in-chat action.
                    composable("chat") { entry ->
                        val prefill by entry.savedStateHandle.getStateFlow("ability_center_prefill_key", "").collectAsState()
                        Text("对话输入：$prefill")
                    }
                    composable("skill_market") { entry -> V2SkillMarketNavEntry(navController)(this, entry) }
                    composable("skill_market/detail/{remoteId}") { entry -> V2SkillMarketDetailNavEntry(navController)(this, entry) }
                    composable("skill_cloud") { entry -> V2SkillCloudDestination(navController).run { invoke(entry) } }
                    composable("my_skills") { entry -> V2MySkillsNavEntry(navController)(this, entry) }
                    // skillId is nullable so the editor route can be taken without one.
                    composable(
                        "user_skill/edit?skillId={skillId}",
                        arguments = listOf(navArgument("skillId") { nullable = true }),
                        content = userSkillEditRouteContent(userSkillViewModel, navController),
                    )
                    // SkillLifecycleTest looks up the back-stack entry by this exact route to
                    // reach its review view model.
                    composable("skill_review") { entry -> V2SkillReviewListDestination(navController).run { invoke(entry) } }
                    composable("skill_review/detail/{reviewId}") { entry -> V2SkillReviewDetailDestination(navController).run { invoke(entry) } }
                    composable("ability_center") { entry -> V2AbilityCenterNavEntry(navController)(this, entry) }
                    composable("ability_center/detail/{key}") { entry -> V2AbilityDetailContent(navController)(this, entry) }
                }
            }
        }
        // Lets the first composition run so nav is set when the constructor returns.
        compose.waitForIdle()
    }

    fun navigate(route: String) {
        // NavController calls must run on the main thread; waitForIdle then lets the new
        // destination compose.
        activity.runOnUiThread { nav.navigate(route) }
        compose.waitForIdle()
    }

    /**
     * Turns a timeout into an AssertionError that lists every text on screen.
     */
    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        try {
            compose.waitUntil(timeoutMs) { has(text) }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("no \"$text\" on screen: ${texts()}", e)
        }
    }

    /** Every text on screen, for failure messages. */
    fun texts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
        // Collects Text from each node, then from its children depth first, in the unmerged tree,
        // so texts inside buttons are listed separately.
        walk(root)
    }

    fun waitGone(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) { !has(text) }

    /**
     * Substring match on the unmerged tree: a text counts even when it is only part of a longer
     * label or merged into a parent.
     */
    fun has(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        waitFor(text)
        // Clicks the first match in the merged tree, where a button's text belongs to the
        // clickable node itself.
        compose.onAllNodesWithText(text, substring = true)[0].performClick()
        compose.waitForIdle()
    }

    /** Scrolls the lazy list on screen until an item with [text] is shown. */
    fun scrollTo(text: String) {
        // Expects exactly one scrollable list on screen; onNode fails otherwise.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label]. */
    fun typeInto(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
        compose.waitForIdle()
    }

    /** Types into the [index]-th text field on screen. */
    fun type(index: Int, text: String) {
        // index counts editable fields in semantics tree order, so the same number can mean a
        // different field on another screen.
        compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)
        compose.waitForIdle()
    }
}
