/*
 * Builds the composable content for the skill edit route. While the shared view model is null it
 * shows a centered loading text. Otherwise it opens the skill editor with the route's skillId
 * argument. Back navigation pops the stack, and instruction-set editing navigates to an
 * instructionSetEdit route.
 */
package com.fenmerel.screenpal_android.ui_v2

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.ui.screen.UserSkillEditScreen
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

fun userSkillEditRouteContent(
    sharedUserSkillViewModel: UserSkillViewModel?,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val model = sharedUserSkillViewModel
    if (model == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text("加载中...")
        }
    } else {
        // A missing arguments bundle or key yields null, and the editor receives that null
        // unchanged.
        val skillId = backStackEntry.arguments?.getString("skillId")
        // With no skillId, the instruction-set route falls back to new_skill_pending, giving
        // instructionSetEdit/new_skill_pending.
        UserSkillEditScreen(
            skillId = skillId,
            viewModel = model,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToInstructionSetEdit = {
                Log.d("V2MainActivity", "onNavigateToInstructionSetEdit called, skillId=$skillId")
                val id = skillId ?: "new_skill_pending"
                Log.d("V2MainActivity", "Navigating to instructionSetEdit/$id")
                navController.navigate("instructionSetEdit/$id")
                Log.d("V2MainActivity", "Navigation command executed")
            }
        )
    }
}
