/*
 * Shows one skill review, chosen by the reviewId route argument, with the view model held by the
 * skill_review entry below it; back pops only this detail.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenmerel.screenpal_android.ui_v2.screen.V2SkillReviewDetailRoute
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillReviewViewModel

class V2SkillReviewDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Without a reviewId argument the composable returns early and draws nothing.
        val reviewId = backStackEntry.arguments?.getString("reviewId") ?: return
        // Remembered per entry so the lookup runs once; getBackStackEntry throws if no
        // skill_review entry is on the back stack.
        val parentEntry = remember(backStackEntry) {
            navController.getBackStackEntry("skill_review")
        }
        // Scoped to the review list entry so both screens share one view model
        val model: V2SkillReviewViewModel = viewModel(parentEntry)
        V2SkillReviewDetailRoute(
            reviewId = reviewId,
            onBack = { navController.popBackStack() },
            viewModel = model,
        )
    }
}
