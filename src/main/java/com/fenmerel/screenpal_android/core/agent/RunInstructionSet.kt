/*
 * Hands an instruction set id, the current and recorded screen dimensions, and the rotation to
 * InstructionRunner.run, unchanged and in the same order.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner

suspend fun runInstructionSet(
    runner: InstructionRunner,
    instructionSetId: String,
    width: Int,
    height: Int,
    recordedWidth: Int,
    recordedHeight: Int,
    rotation: Int,
) {
    runner.run(
        instructionSetId,
        width,
        height,
        recordedWidth,
        recordedHeight,
        rotation,
    )
}
