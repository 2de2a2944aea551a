/*
 * Reads the taskId argument from the back-stack entry and hands it, together with a pop-back
 * callback, to V2ScheduledTaskEditRoute.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2ScheduledTaskEditRoute

/** 定时任务编辑 — 把 taskId 参数透传给 V2ScheduledTaskEditRoute。 */
internal class V2ScheduledTaskEditNavEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // This is null when the entry carries no arguments or no taskId. The null is still passed
        // on, and the route is still composed.
        val taskId = entry.arguments?.getString("taskId")
        V2ScheduledTaskEditRoute(
            taskId = taskId,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
