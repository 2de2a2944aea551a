/*
 * Wraps V2MySkillsRoute for a navigation destination. Back pops the stack, and create opens the
 * skill editor with no skillId. Tapping a card opens the editor with that card's skillId, and
 * discover navigates to skill_cloud.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2MySkillsRoute

/**
 * 本地能力仓入口。
 * 「新建」跳编辑页（创建模式），点卡跳对应 skillId 编辑页，onDiscover 跳技能云。
 */
internal class V2MySkillsNavEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        V2MySkillsRoute(
            onBack = { navController.popBackStack() },
            onCreate = { navController.navigate("user_skill/edit") },
            onEdit = { skillId: String ->
                // 编辑页用可选 query 参数 skillId 透传。
                navController.navigate("user_skill/edit?skillId=$skillId")
            },
            onDiscover = { navController.navigate("skill_cloud") },
        )
    }
}
