/*
 * Shows the skill review list and its view model, and turns a picked review into a push of
 * skill_review/detail/{reviewId}, e.g. id 7 gives skill_review/detail/7.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenmerel.screenpal_android.ui_v2.screen.V2SkillReviewListRoute
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillReviewViewModel

class V2SkillReviewListDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // No owner is passed, so the model is tied to the current navigation entry and cleared
        // when that entry is popped.
        val model: V2SkillReviewViewModel = viewModel()
        V2SkillReviewListRoute(
            onBack = { navController.popBackStack() },
            onOpenDetail = { reviewId -> navController.navigate("skill_review/detail/$reviewId") },
            viewModel = model,
        )
    }
}
