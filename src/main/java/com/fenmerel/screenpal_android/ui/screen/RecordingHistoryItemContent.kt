/*
 * Builds one row of a lazy list of recorded instruction sets. It creates remembered navigate and
 * delete callbacks for the item at the index and passes them, with the view model, to
 * RecordingHistoryCard.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

class RecordingHistoryItemContent(
    private val items: List<InstructionSetEntity>,
    private val viewModel: InstructionViewModel,
    private val onNavigateToEdit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            val instruction = items[index]
            // With these keys, the same callback instance survives recompositions until either the
            // function or the item changes.
            val onNavigate = remember(onNavigateToEdit, instruction) {
                NavigateToEditAction(onNavigateToEdit, instruction)
            }
            val onDelete = remember(viewModel, instruction) {
                DeleteInstructionSetAction(viewModel, instruction)
            }
            RecordingHistoryCard(instruction, viewModel, onNavigate, onDelete)
    }
}
