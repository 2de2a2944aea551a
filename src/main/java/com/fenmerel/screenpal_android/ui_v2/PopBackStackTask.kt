/*
 * Leaves the current screen by popping the navigation controller's back stack.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.navigation.NavHostController

fun popBackStackTask(navController: NavHostController) {
    navController.popBackStack()
}
