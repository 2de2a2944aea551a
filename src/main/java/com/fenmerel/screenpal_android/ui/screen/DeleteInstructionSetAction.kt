/*
 * A no-argument callback that, when invoked, asks the view model to delete the instruction set
 * whose id the captured entity holds.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

internal class DeleteInstructionSetAction(
    private val viewModel: InstructionViewModel,
    private val instruction: InstructionSetEntity,
) : Function0<Unit> {
    override operator fun invoke() {
        this.viewModel.deleteInstructionSet(this.instruction.id)
    }
}
