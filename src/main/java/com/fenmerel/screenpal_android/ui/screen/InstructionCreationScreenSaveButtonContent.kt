/*
 * Draws a save button. A click first closes the save dialog by clearing its shared state flag. It
 * then passes the scope, view model, application, context, back callback and form values to
 * saveInstructionPlan.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import kotlinx.coroutines.CoroutineScope

/** Save button: hides the save dialog, then saves the instruction. */
internal class InstructionCreationScreenSaveButtonContent(
    private val scope: CoroutineScope,
    private val viewModel: InstructionViewModel,
    private val app: ScreenPalApplication,
    private val context: Context,
    private val onBack: () -> Unit,
    private val showSaveDialogState: MutableState<Boolean>,
    private val rehearsalTaskIdState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val draftInstructionIdState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The state holders are not remember keys. The lambda reads their values only when
        // clicked, so later edits are picked up without rebuilding the lambda.
        val onClick: () -> Unit = remember(scope, viewModel, app, context, onBack) {
            {
                showSaveDialogState.value = false
                // The ids are passed as lambdas that read the holders whenever saveInstructionPlan
                // calls them, while the description is read once at click time.
                saveInstructionPlan(
                    scope, viewModel, app, context, onBack,
                    { rehearsalTaskIdState.value }, descriptionState.value, { draftInstructionIdState.value },
                )
            }
        }
        Button(
            onClick = onClick,
            content = { Text("保存") },
        )
    }
}
