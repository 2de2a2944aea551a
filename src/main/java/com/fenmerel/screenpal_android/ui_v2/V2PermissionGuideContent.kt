/*
 * Persists the permission-guide flag through PreferencesRepository and then navigates, using two
 * remembered callbacks handed to the guide screen. Each callback launches a coroutine on the
 * injected scope. Inside it, the save finishes before navigate runs, so chat opens only after the
 * flag is written.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.ui_v2.screen.V2PermissionGuideRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts [V2PermissionGuideRoute] under the `permission_guide` route.
 *
 * Both action callbacks mark the guide as shown and then return to
 * `chat`, removing `permission_guide` from the back stack.
 */
class V2PermissionGuideContent(
    private val scope: CoroutineScope,
    private val preferencesRepository: PreferencesRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on all three constructor values, so the lambda keeps its identity across
        // recompositions and is rebuilt only when one of them changes.
        val onContinue = remember(scope, preferencesRepository, navController) {
            {
                // launch returns at once; the tap handler does not wait for the save or the
                // navigation.
                scope.launch {
                    preferencesRepository.savePermissionGuideShown(true)
                    navController.navigate("chat") {
                        // Inclusive also pops permission_guide itself, so pressing back from chat
                        // does not reopen the guide.
                        popUpTo("permission_guide") { inclusive = true }
                    }
                }
                // The trailing Unit makes the lambda () -> Unit rather than returning the launched
                // Job.
                Unit
            }
        }
        // Same state change and destination as onContinue.
        val onAcknowledge = remember(scope, preferencesRepository, navController) {
            {
                scope.launch {
                    preferencesRepository.savePermissionGuideShown(true)
                    navController.navigate("chat") {
                        popUpTo("permission_guide") { inclusive = true }
                    }
                }
                Unit
            }
        }
        V2PermissionGuideRoute(
            onContinue = onContinue,
            onAcknowledge = onAcknowledge,
        )
    }
}
