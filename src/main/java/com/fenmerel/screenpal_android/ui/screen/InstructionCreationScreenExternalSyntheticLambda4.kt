package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the save inputs as a no-argument callback for places that expect a plain Function0.
 */
class InstructionCreationScreenExternalSyntheticLambda4(
    val scope: CoroutineScope,
    val viewModel: InstructionViewModel,
    val app: ScreenPalApplication,
    val context: Context,
    val onBack: () -> Unit,
    val rehearsalTaskIdState: MutableState<String>,
    val descriptionState: MutableState<String>,
    val draftInstructionIdState: MutableState<String>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The MutableState holders themselves are passed, not their values, so the target reads
        // their contents at the moment it runs.
        return `InstructionCreationScreenKt$InstructionCreationScreen$7`.`$r8$lambda$e2UgJUM1thS_YK_DidOH7gAK_Ms`(
            scope, viewModel, app, context, onBack, rehearsalTaskIdState, descriptionState, draftInstructionIdState,
        )
    }
}
