/*
 * Suspends until the given navigation drawer has finished closing.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.DrawerState

internal suspend fun V2ChatRouteCloseDrawer(drawerState: DrawerState) {
    drawerState.close()
}
