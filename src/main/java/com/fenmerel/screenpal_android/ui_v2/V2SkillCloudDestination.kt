/*
 * Renders the skill cloud screen inside an animated navigation destination and maps its callbacks
 * onto moves in the shared NavHostController's back stack.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenmerel.screenpal_android.ui_v2.screen.V2SkillCloudRoute

class V2SkillCloudDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // A skill with remoteId 42 navigates to skill_market/detail/42, while opening review
        // pushes the skill_review route.
        V2SkillCloudRoute(
            onBack = { navController.popBackStack() },
            onNavigateToInstructionDetail = { },
            onNavigateToSkillDetail = { remoteId -> navController.navigate("skill_market/detail/$remoteId") },
            onOpenReview = { navController.navigate("skill_review") },
        )
    }
}
