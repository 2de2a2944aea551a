/*
 * Gives the quick-commands screen one back callback that pops the navigation stack, remembered
 * against navController.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui_v2.screen.V2QuickCommandsRoute

/**
 * Hosts [V2QuickCommandsRoute] under the `quick_commands` route; back-pop
 * is its only outbound edge.
 */
class V2QuickCommandsContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit for
        // V2QuickCommandsRoute.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        V2QuickCommandsRoute(onBack = onBack)
    }
}
