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
class ScreenshotModeContentCall(
    val description: String,
    val onDescriptionChange: (String) -> Unit,
    val uris: List<Uri>,
    val onUrisChange: (List<Uri>) -> Unit,
    val launcher: ActivityResultLauncher<PickVisualMediaRequest>,
    val steps: List<InstructionStepEntity>,
    val isGenerating: Boolean,
    val viewModel: InstructionViewModel,
    val settingsUiState: SettingsUiState,
    val draftInstructionId: String?,
    val context: Context,
    val scope: CoroutineScope,
    val onSaveDraft: () -> Unit,
    val onGenerate: () -> Unit,
    val onRehearse: () -> Unit,
    val changed: Int,
    val defaults: Int,
) {
    @Composable
    operator fun invoke() {
        // The call is positional, so the captured values must stay in the target's parameter
        // order; changed and defaults are not needed for it.
        ScreenshotModeContent(
            description, onDescriptionChange, uris, onUrisChange, launcher, steps, isGenerating, viewModel, settingsUiState,
            draftInstructionId, context, scope, onSaveDraft, onGenerate, onRehearse,
        )
    }
}
