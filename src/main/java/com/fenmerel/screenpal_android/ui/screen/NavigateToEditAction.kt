/*
 * A no-argument callback that passes the captured instruction set's id to the given edit
 * navigation function each time it runs.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

internal class NavigateToEditAction(
    private val onNavigateToEdit: (String) -> Unit,
    private val instruction: InstructionSetEntity,
) : Function0<Unit> {
    override operator fun invoke() {
        onNavigateToEdit(this.instruction.id)
    }
}
