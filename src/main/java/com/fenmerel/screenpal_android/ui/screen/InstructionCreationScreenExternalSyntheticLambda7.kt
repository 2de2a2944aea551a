package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every argument of one ScreenshotModeContent call so it can be composed again later.
 */
class InstructionCreationScreenExternalSyntheticLambda7(
    val text: String,
    val onTextChange: (String) -> Unit,
    val items: List<Uri>,
    val onItemsChange: (List<Uri>) -> Unit,
    val launcher: ActivityResultLauncher<PickVisualMediaRequest>,
    val extraItems: List<InstructionStepEntity>,
    val flag: Boolean,
    val viewModel: InstructionViewModel,
    val settingsUiState: SettingsUiState,
    val extraText: String?,
    val context: Context,
    val scope: CoroutineScope,
    val primaryAction: () -> Unit,
    val secondaryAction: () -> Unit,
    val tertiaryAction: () -> Unit,
    val changed: Int,
    val defaults: Int,
) {
    @Composable
    operator fun invoke() {
        // The call is positional, so the captured values must stay in the target's parameter
        // order; changed and defaults are not needed for it.
        ScreenshotModeContent(
            text, onTextChange, items, onItemsChange, launcher, extraItems, flag, viewModel, settingsUiState,
            extraText, context, scope, primaryAction, secondaryAction, tertiaryAction,
        )
    }
}
