/*
 * Closes the drawer, suspending until it finishes; call from a coroutine.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
