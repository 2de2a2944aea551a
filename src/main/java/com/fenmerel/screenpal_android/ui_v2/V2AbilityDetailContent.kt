package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2AbilityDetailRoute

/**
 * Hosts [V2AbilityDetailRoute] under the `ability_detail/{key}` route.
 *
 * Reads the skill key from [NavBackStackEntry.arguments]; nothing is
 * shown when it is missing.
 *
 * Wiring:
 *   - onBack → popBackStack
 *   - onPrefill → savedStateHandle prefill on chat + pop back to chat
 *   - onSkill → user skill edit screen
 */
class V2AbilityDetailContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing key returns before any state is remembered, so nothing is composed.
        val skillKey = backStackEntry.arguments?.getString("key") ?: return
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onPrefill = remember(animatedScope, navController) {
            { prefillText: String ->
                runCatching {
                    // getBackStackEntry throws when chat is not on the back stack; runCatching
                    // discards that so the pop below still runs.
                    navController.getBackStackEntry("chat")
                        .savedStateHandle
                        .set("ability_center_prefill_key", prefillText)
                }
                // Non-inclusive keeps chat on top, where it can read the prefill from its
                // savedStateHandle.
                navController.popBackStack("chat", inclusive = false)
                Unit
            }
        }
        val onSkill = remember(navController) {
            { skillId: String -> navController.navigate("user_skill/edit?skillId=$skillId") }
        }
        V2AbilityDetailRoute(
            skillKey = skillKey,
            onBack = onBack,
            onPrefill = onPrefill,
            onSkill = onSkill,
        )
    }
}
