package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composer
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every argument of one call so it can be replayed later as a Function2 taking a Composer
 * and an Int.
 */
class InstructionCreationScreenExternalSyntheticLambda7(
    val text: String,
    val onTextChange: Function1<*, *>,
    val items: List<*>,
    val onItemsChange: Function1<*, *>,
    val launcher: ActivityResultLauncher<*>,
    val extraItems: List<*>,
    val flag: Boolean,
    val viewModel: InstructionViewModel,
    val settingsUiState: SettingsUiState,
    val extraText: String,
    val context: Context,
    val scope: CoroutineScope,
    val primaryAction: Function0<*>,
    val secondaryAction: Function0<*>,
    val tertiaryAction: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The call is positional, so the captured values must stay in the target's parameter
        // order, with composer and changedFlags last.
        return InstructionCreationScreenKt.`$r8$lambda$PO13dqa_r70Si7Je1hdt2mm32_I`(
            text, onTextChange, items, onItemsChange, launcher, extraItems, flag, viewModel, settingsUiState,
            extraText, context, scope, primaryAction, secondaryAction, tertiaryAction, changed, defaults,
            composer, changedFlags,
        )
    }
}
