/*
 * Builds one row of a lazy list of instruction sets. It looks up the item at the given index,
 * creates its click, delete and publish callbacks, and hands them with the item and view model to
 * InstructionCard. The four MutableState holders come from the caller and go to every row's
 * publish callback, so all rows share one publish target, title, author and dialog flag.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

/**
 * Content for one row of the instruction list. The click, delete and publish actions are
 * remembered per row, so InstructionCard gets the same lambda instances until their inputs change.
 */
class InstructionListItemContent(
    private val items: List<InstructionSetEntity>,
    private val viewModel: InstructionViewModel,
    private val onInstructionClick: (InstructionSetEntity) -> Unit,
    private val instructionToPublish: MutableState<InstructionSetEntity?>,
    private val publishTitle: MutableState<String>,
    private val publishAuthor: MutableState<String>,
    private val showPublishDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            // The index must lie within items, or this throws IndexOutOfBoundsException, so the
            // list's item count must come from this same list.
            val instruction = items[index]
            val onClick = remember(onInstructionClick, instruction) {
                InstructionClickAction(onInstructionClick, instruction)
            }
            val onDelete = remember(viewModel, instruction) {
                InstructionDeleteAction(viewModel, instruction)
            }
            // The only key is instruction, so if the caller later passes different holder objects,
            // this remembered callback keeps the first ones it was given.
            val onPublish = remember(instruction) {
                InstructionPublishPrefill(instruction, instructionToPublish, publishTitle, publishAuthor, showPublishDialog)
            }
            // lazyItemScope is not used here, and the row is drawn only through InstructionCard.
            InstructionCard(instruction, viewModel, onClick, onDelete, onPublish)
    }
}
