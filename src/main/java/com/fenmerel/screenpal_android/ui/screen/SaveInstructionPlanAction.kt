/*
 * Bundles the inputs of a save into a reusable no-argument function object that forwards them to
 * saveInstructionPlan.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0 lets an instance be passed anywhere a () -> Any? callback is expected.
 */
class SaveInstructionPlanAction(
    val scope: CoroutineScope,
    val viewModel: InstructionViewModel,
    val app: ScreenPalApplication,
    val context: Context,
    val onBack: () -> Unit,
    val rehearsalTaskIdState: MutableState<String>,
    val descriptionState: MutableState<String>,
    val draftInstructionIdState: MutableState<String>,
) : Function0<Any?> {
    /**
     * Returns whatever saveInstructionPlan returns, typed as Any?.
     */
    override fun invoke(): Any? {
        // The ids are read through the holders when the save runs; the description is read now.
        return saveInstructionPlan(
            scope, viewModel, app, context, onBack,
            { rehearsalTaskIdState.value }, descriptionState.value, { draftInstructionIdState.value },
        )
    }
}
