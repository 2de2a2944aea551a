/*
 * Binds one instruction set to the view model, so calling this object with no arguments asks the
 * view model to delete that set by its id.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

class InstructionDeleteAction(
    private val viewModel: InstructionViewModel,
    private val instructionSet: InstructionSetEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteInstructionSet(instructionSet.id)
    }
}
