/*
 * Shows V2SkillMarketDetailRoute for one remote skill. It takes the skill's id from the back-stack
 * entry's arguments and pops the stack on back.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2SkillMarketDetailRoute

/**
 * 技能广场详情页 `skill_market/detail/{remoteId}`。remoteId 缺失时直接返回不渲染（防御式）。
 */
internal class V2SkillMarketDetailNavEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the arguments or remoteId are missing, the function returns before composing
        // anything, so this destination draws nothing of its own.
        val remoteId = entry.arguments?.getString("remoteId") ?: return
        V2SkillMarketDetailRoute(
            remoteId = remoteId,
            onBack = { navController.popBackStack() },
        )
    }
}
