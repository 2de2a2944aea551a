/*
 * Follows the runner's current step index and shows the matching display description as a progress
 * message in the runtime UI state.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StepProgressJob(
    private val runner: InstructionRunner,
    private val executableSteps: List<InstructionStepEntity>,
    private val displayDescriptions: List<String>,
    private val runtime: AgentRuntime
) {
    suspend fun run() {
        runner.currentStepIndex.collect { index ->
            if (index in displayDescriptions.indices) {
                val display = displayDescriptions[index]
                withContext(Dispatchers.Main.immediate) {
                    runtime._uiState.value = runtime._uiState.value.copy(
                        progressMessage = "执行步骤 ${index + 1}: $display"
                    )
                }
            }
        }
    }
}
