/*
 * Wraps V2AbilityCenterRoute for a navigation destination. Its four callbacks become
 * NavHostController actions: back pops the stack, and create, edit and open-detail each navigate
 * by a route string.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2AbilityCenterRoute

/**
 * 能力中心 V2 入口。
 * 4 个 navigate lambda：自身 pop、跳编辑新建、跳编辑单条、跳能力详情。
 */
internal class V2AbilityCenterNavEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        V2AbilityCenterRoute(
            onBack = { navController.popBackStack() },
            onCreate = { navController.navigate("user_skill/edit") },
            onEdit = { skillId: String ->
                navController.navigate("user_skill/edit?skillId=$skillId")
            },
            onOpenDetail = { key: String ->
                navController.navigate("ability_center/detail/$key")
            },
        )
    }
}
