/*
 * Wraps V2SkillMarketRoute for a navigation destination. Back pops the stack, and opening a card
 * navigates to that skill's detail route.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2SkillMarketRoute

/**
 * 技能广场入口：返回上一页，点卡跳对应 remoteId 的详情页。
 */
internal class V2SkillMarketNavEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        V2SkillMarketRoute(
            onBack = { navController.popBackStack() },
            onOpenDetail = { remoteId: String ->
                navController.navigate("skill_market/detail/$remoteId")
            },
        )
    }
}
