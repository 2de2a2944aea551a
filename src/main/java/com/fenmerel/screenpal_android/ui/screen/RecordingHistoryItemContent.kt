package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

/**
 * Content for one recording history row. The navigate and delete actions are remembered per row,
 * so RecordingHistoryCard keeps stable lambdas across recompositions.
 */
class RecordingHistoryItemContent(
    private val items: List<InstructionSetEntity>,
    private val viewModel: InstructionViewModel,
    private val onNavigateToEdit: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left bits 0xe at 0, ask the composer about lazyItemScope. Record 0x4 for
        // changed or 0x2 for unchanged.
        if (changed and 0xe == 0) {
            dirty = dirty or
                if (composer.changed(lazyItemScope)) 0x4 else 0x2
        }
        // Bits 0x70 track index: 0x20 for changed, 0x10 for unchanged.
        if (changed and 0x70 == 0) {
            dirty = dirty or
                if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when the masked bits equal 0x92 and the composer allows
        // skipping.
        if (dirty and 0x2db == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -0x25b7f321,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)",
                )
            }
            val instruction = items.get(index)
            composer.startReplaceableGroup(-0x53f17386)
            val itemViewModel = viewModel
            composer.startReplaceableGroup(-0x23bd63d1)
            // Rebuild the navigate action when the callback or the instruction changes. Otherwise
            // reuse the remembered instance.
            val navigateInvalid = composer.changed(onNavigateToEdit) or composer.changed(instruction)
            val rememberedNavigate = composer.rememberedValue()
            val onNavigate = (
                if (navigateInvalid || rememberedNavigate === Composer.Companion.Empty) {
                    val newNavigate = NavigateToEditAction(onNavigateToEdit, instruction)
                    composer.updateRememberedValue(newNavigate)
                    newNavigate
                } else {
                    rememberedNavigate
                }
            ) as () -> Unit
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-0x23bd5a23)
            // The view model is compared by identity. The instruction is compared with changed.
            val deleteInvalid = composer.changedInstance(viewModel) or composer.changed(instruction)
            val rememberedDelete = composer.rememberedValue()
            val onDelete = (
                if (deleteInvalid || rememberedDelete === Composer.Companion.Empty) {
                    val newDelete = DeleteInstructionSetAction(viewModel, instruction)
                    composer.updateRememberedValue(newDelete)
                    newDelete
                } else {
                    rememberedDelete
                }
            ) as () -> Unit
            composer.endReplaceableGroup()
            RecordingHistoryCard(instruction, itemViewModel, onNavigate, onDelete, composer, 0x0)
            // This closes the group opened before the view model was read. Groups must stay
            // balanced.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
