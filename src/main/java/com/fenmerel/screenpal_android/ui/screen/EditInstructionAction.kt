/*
 * A no-argument callback that reads the captured instruction's id when invoked and passes it to
 * the edit-navigation function.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

internal class EditInstructionAction(
    private val onNavigateToEdit: (String) -> Unit,
    private val instruction: InstructionSetEntity
) : Function0<Unit> {
    override fun invoke() {
        this.onNavigateToEdit(this.instruction.id)
    }
}
