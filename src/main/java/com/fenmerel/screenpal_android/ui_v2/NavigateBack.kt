/*
 * Pops the navigation back stack, returning to the previous destination.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.navigation.NavHostController

fun navigateBack(navController: NavHostController) {
    navController.popBackStack()
}
