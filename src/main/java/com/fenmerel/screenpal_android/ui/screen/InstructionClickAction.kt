/*
 * Wraps a click callback and one instruction set into a no-argument function that passes that set
 * when called.
 */
package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

class InstructionClickAction(
    private val onInstructionClick: (InstructionSetEntity) -> Unit,
    private val instructionSet: InstructionSetEntity,
) : () -> Unit {
    override fun invoke() {
        onInstructionClick(instructionSet)
    }
}
