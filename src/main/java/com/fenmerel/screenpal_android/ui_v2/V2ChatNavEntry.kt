/*
 * Wraps V2ChatRoute for a navigation destination and maps each open-screen callback to a fixed
 * route string. It also passes a one-shot prefill key, read from the saved state of the entry held
 * in backStackEntryState. The chat screen clears that key through the consume callback, so later
 * compositions read null instead of the same value.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2ChatRoute

/**
 * 聊天页 composable 包装。
 *
 * navController 用来跳设置、定时任务、搜索、我的技能，以及抽屉里的快捷指令、技能市场、能力中心；backStackEntryState
 * 提供能力中心写入 savedStateHandle 的预填内容，并在消费后将其移除。
 */
internal class V2ChatNavEntry(
    private val backStackEntryState: State<NavBackStackEntry?>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The entry is captured once per composition, so the consume lambda removes the key from
        // the same entry it was read from. When the state holds null, the key is null and removal
        // does nothing.
        val savedEntry = backStackEntryState.value
        val abilityPrefillKey =
            savedEntry?.savedStateHandle
                ?.get<String>("ability_center_prefill_key")
        V2ChatRoute(
            onOpenSettings = { navController.navigate("settings") },
            onOpenSchedule = { navController.navigate("scheduled_tasks") },
            onOpenSearch = { navController.navigate("search") },
            onOpenMySkills = { navController.navigate("my_skills") },
            onOpenQuickCommands = { navController.navigate("quick_commands") },
            onOpenSkillMarket = { navController.navigate("skill_market") },
            onOpenAbilityCenter = { navController.navigate("ability_center") },
            abilityCenterPrefillKey = abilityPrefillKey,
            onConsumeAbilityCenterPrefill = {
                savedEntry?.savedStateHandle
                    ?.remove<String>("ability_center_prefill_key")
            },
        )
    }
}
