/*
 * Holds a step list plus the current and recorded screen sizes and rotation, and hands them all to
 * the runner in one suspending call.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity

class RunSkillStepsBlock(
    private val runner: InstructionRunner,
    private val steps: List<InstructionStepEntity>,
    private val width: Int,
    private val height: Int,
    private val recordedWidth: Int,
    private val recordedHeight: Int,
    private val rotationDegrees: Int
) {
    suspend fun run() {
        runner.runWithSteps(steps, width, height, recordedWidth, recordedHeight, rotationDegrees)
    }
}
