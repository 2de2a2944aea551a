package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

/**
 * Content for one row of the instruction list. The click, delete and publish actions are
 * remembered per row, so InstructionItem gets the same lambda instances until their inputs change.
 */
class InstructionListItemContent(
    private val items: List<InstructionSetEntity>,
    private val viewModel: InstructionViewModel,
    private val onInstructionClick: (InstructionSetEntity) -> Unit,
    private val instructionToPublish: MutableState<InstructionSetEntity?>,
    private val publishTitle: MutableState<String>,
    private val publishAuthor: MutableState<String?>,
    private val showPublishDialog: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0xe of changed describe lazyItemScope. If the caller left them at 0, ask the
        // composer and record 0x4 for changed or 0x2 for unchanged.
        if (changed and 0xe == 0) {
            dirty = dirty or
                if (composer.changed(lazyItemScope)) 0x4 else 0x2
        }
        // Bits 0x70 hold the same state for index: 0x20 for changed, 0x10 for unchanged.
        if (changed and 0x70 == 0) {
            dirty = dirty or
                if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip only when every slot under 0x2db reads unchanged. For example, dirty 0x92 gives
        // 0x92 and 0x2db = 0x92. The composer must also allow skipping.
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
            // The index must lie within items, or get throws.
            val instruction = items.get(index)
            // Each startReplaceableGroup must be matched by an endReplaceableGroup on the same
            // path, or the composer's group structure breaks.
            composer.startReplaceableGroup(0x1d7bffe5)
            val itemViewModel = viewModel
            composer.startReplaceableGroup(0xf38ce6)
            // A new action is built only when the callback or the instruction changes. Otherwise
            // the remembered one is reused.
            val clickInvalid = composer.changed(onInstructionClick) or composer.changed(instruction)
            val rememberedClick = composer.rememberedValue()
            val onClick = (
                if (clickInvalid || rememberedClick === Composer.Companion.Empty) {
                    val newClick = InstructionClickAction(onInstructionClick, instruction)
                    composer.updateRememberedValue(newClick)
                    newClick
                } else {
                    rememberedClick
                }
            ) as () -> Unit
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(0xf39655)
            // The view model is compared by identity, not by equals.
            val deleteInvalid = composer.changedInstance(viewModel) or composer.changed(instruction)
            val rememberedDelete = composer.rememberedValue()
            val onDelete = (
                if (deleteInvalid || rememberedDelete === Composer.Companion.Empty) {
                    val newDelete = InstructionViewModelAction(viewModel, instruction)
                    composer.updateRememberedValue(newDelete)
                    newDelete
                } else {
                    rememberedDelete
                }
            ) as () -> Unit
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(0xf3a2a7)
            // Only the instruction is compared here. The four state holders are captured when the
            // action is built and are not checked again.
            val publishInvalid = composer.changed(instruction)
            val rememberedPublish = composer.rememberedValue()
            val onPublish = (
                if (publishInvalid || rememberedPublish === Composer.Companion.Empty) {
                    val newPublish = InstructionPublishAction(instruction, instructionToPublish, publishTitle, publishAuthor, showPublishDialog)
                    composer.updateRememberedValue(newPublish)
                    newPublish
                } else {
                    rememberedPublish
                }
            ) as () -> Unit
            composer.endReplaceableGroup()
            InstructionItem(instruction, itemViewModel, onClick, onDelete, onPublish, composer, 0x0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
