/*
 * Builds one row of the instruction list: it takes the entry at index from items, wraps edit,
 * delete, publish and play actions as remembered callbacks, and passes them to InstructionCard.
 * Publishing does not act directly. Instead it writes the chosen entry, a prefilled title and an
 * author into the caller's shared MutableState holders and sets showPublishDialog, so whatever
 * reads those holders can show the dialog with these values.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.recording.RecordingPlaybackService
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

@Composable
internal fun LazyItemScope.InstructionListItem(
    index: Int,
    items: List<InstructionSetEntity>,
    viewModel: InstructionViewModel,
    onNavigateToEdit: (InstructionSetEntity) -> Unit,
    context: android.content.Context,
    instructionToPublish: MutableState<InstructionSetEntity?>,
    publishTitle: MutableState<String>,
    publishAuthor: MutableState<String>,
    showPublishDialog: MutableState<Boolean>
) {
    // index must be a valid position in items, or this lookup throws.
    val instruction = items[index]
    // Keyed on the callback and the entry, so a new action object is built only when one of them
    // changes.
    val onEdit = remember(onNavigateToEdit, instruction) {
        InstructionClickAction(onNavigateToEdit, instruction)
    }
    
    val onDelete = remember(viewModel, instruction) {
        DeleteInstructionAction(viewModel, instruction)
    }
    
    val onPublish = remember(instruction) {
        {
            instructionToPublish.value = instruction
            publishTitle.value = instruction.title
            // The author defaults to the device model name, with "Android User" used when that
            // value is null.
            publishAuthor.value = android.os.Build.MODEL ?: "Android User"
            showPublishDialog.value = true
        }
    }
    
    val onPlay = remember(context, instruction) {
        {
            RecordingPlaybackService.start(context, instruction.id)
        }
    }

    InstructionCard(
        instruction = instruction,
        viewModel = viewModel,
        onEdit = onEdit,
        onDelete = onDelete,
        onPublish = onPublish,
        onPlay = onPlay
    )
}
