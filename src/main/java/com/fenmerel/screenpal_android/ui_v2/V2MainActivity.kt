/*
 * Hosts the V2 screens in a single Compose navigation graph. onCreate builds a preferences
 * repository, applies the saved language and starts the config check in lifecycleScope. It then
 * sets content that draws nothing until the permission-guide flag has been read, and that flag
 * picks the start route once. Detail routes carry a path argument, and the skill and
 * scheduled-task editors take a nullable query argument. Each destination is either an entry
 * object built with the nav controller and invoked with the scope and back stack entry, or a route
 * composable handed back and navigate lambdas.
 */
package com.fenmerel.screenpal_android.ui_v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.lifecycle.lifecycleScope
import com.fenmerel.screenpal_android.config.ModelConfigManager
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.util.LanguageUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The V2 UI host: one NavHost whose destinations are the ui_v2 entry classes. The first run
 * opens the permission guide; once it has been shown, chat is the start.
 */
class V2MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate; the start flag is read from it and it is handed to the
        // permission guide destination.
        val preferencesRepository = PreferencesRepository(this)
        LanguageUtils.applySaved(this)
        // At the app's start: reads init_config from the backend and keeps the executor model settings.
        lifecycleScope.launch { ModelConfigManager.checkAndUpdateConfig(applicationContext) }
        setContent {
            MaterialTheme {
                // Read once: null until DataStore has answered; later saves don't move the start.
                val guideShown by produceState<Boolean?>(null) {
                    // first() suspends until the flow's first emission, so the state goes from
                    // null to that one value and is not updated afterwards.
                    value = preferencesRepository.permissionGuideShown.first()
                }
                // While the flag is still null the theme draws nothing and no NavHost is built, so
                // the graph never starts on one route and then jumps to another. For example, on a
                // first run the flow yields false and the graph starts at permission_guide.
                val shown = guideShown ?: return@MaterialTheme
                val navController = rememberNavController()
                val scope = rememberCoroutineScope()
                // One skill-editor model for the activity: user_skill/edit and instructionSetEdit/{id} share it.
                val userSkillViewModel: com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel =
                    androidx.lifecycle.viewmodel.compose.viewModel()
                NavHost(navController, startDestination = if (shown) "chat" else "permission_guide") {
                    composable("permission_guide") { entry ->
                        V2PermissionGuideContent(scope, preferencesRepository, navController)(this, entry)
                    }
                    // currentBackStackEntryAsState() is called inside the chat destination and
                    // passed as a State, so the entry can observe which back stack entry is
                    // current.
                    composable("chat") { entry ->
                        V2ChatNavEntry(navController.currentBackStackEntryAsState(), navController)(this, entry)
                    }
                    composable("search") {
                        // Opening a task pops everything above chat and keeps the existing chat
                        // entry (inclusive = false) instead of pushing a new one. If chat is not
                        // on the stack, nothing is popped.
                        com.fenmerel.screenpal_android.ui_v2.screen.V2SearchRoute(
                            onBack = { navController.popBackStack() },
                            onOpenTask = { navController.popBackStack("chat", inclusive = false) },
                        )
                    }
                    composable("skill_market") { entry -> V2SkillMarketNavEntry(navController)(this, entry) }
                    composable("skill_market/detail/{remoteId}") { entry -> V2SkillMarketDetailNavEntry(navController)(this, entry) }
                    // Unlike most entries, this destination is invoked through run with only the
                    // back stack entry.
                    composable("skill_cloud") { entry -> V2SkillCloudDestination(navController).run { invoke(entry) } }
                    composable("my_skills") { entry -> V2MySkillsNavEntry(navController)(this, entry) }
                    // skillId is nullable, so navigating to the bare user_skill/edit route gives a
                    // null id; the content lambda comes from userSkillEditRouteContent with the
                    // shared editor model.
                    composable(
                        "user_skill/edit?skillId={skillId}",
                        arguments = listOf(androidx.navigation.navArgument("skillId") { nullable = true }),
                        content = userSkillEditRouteContent(userSkillViewModel, navController),
                    )
                    // A missing path argument falls back to the literal new_skill_pending. Because
                    // viewModel() was called outside any destination, the model's owner is the
                    // activity rather than this back stack entry, so its state outlives popping
                    // this route.
                    composable("instructionSetEdit/{skillId}") { entry ->
                        com.fenmerel.screenpal_android.ui.screen.RecordingSkillEditRoute(
                            userSkillViewModel, entry.arguments?.getString("skillId") ?: "new_skill_pending", navController
                        )
                    }
                    composable("skill_review") { entry -> V2SkillReviewListDestination(navController).run { invoke(entry) } }
                    composable("skill_review/detail/{reviewId}") { entry -> V2SkillReviewDetailDestination(navController).run { invoke(entry) } }
                    composable("ability_center") { entry -> V2AbilityCenterNavEntry(navController)(this, entry) }
                    composable("ability_center/detail/{key}") { entry -> V2AbilityDetailContent(navController)(this, entry) }
                    composable("settings") {
                        com.fenmerel.screenpal_android.ui_v2.screen.V2SettingsRoute(
                            onBack = { navController.popBackStack() },
                            onOpenOnDeviceTest = { navController.navigate("on_device_model_test") },
                        )
                    }
                    composable("on_device_model_test") {
                        com.fenmerel.screenpal_android.ui_v2.screen.V2OnDeviceModelTestRoute(onBack = { navController.popBackStack() })
                    }
                    composable("quick_commands") { entry -> V2QuickCommandsContent(navController)(this, entry) }
                    // Create navigates without a query, leaving taskId null; edit fills it in,
                    // e.g. id 42 becomes scheduled_task_edit?taskId=42.
                    composable("scheduled_tasks") {
                        com.fenmerel.screenpal_android.ui_v2.screen.V2ScheduledTasksRoute(
                            onBack = { navController.popBackStack() },
                            onCreate = { navController.navigate("scheduled_task_edit") },
                            onEdit = { id -> navController.navigate("scheduled_task_edit?taskId=$id") },
                        )
                    }
                    // taskId is nullable with no default, so the editor entry sees null when
                    // opened from create.
                    composable(
                        "scheduled_task_edit?taskId={taskId}",
                        arguments = listOf(androidx.navigation.navArgument("taskId") { nullable = true }),
                    ) { entry -> V2ScheduledTaskEditNavEntry(navController)(this, entry) }
                }
            }
        }
    }
}
