/*
 * Collects runner states and, on the first terminal state, writes a final loading, status or error
 * update into the runtime UI state on the main dispatcher. It then throws a cancellation exception
 * so that collection ends.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.core.agent.runner.RunnerState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class RunnerStateCollector(
    private val runner: InstructionRunner,
    private val runtime: AgentRuntime
) : FlowCollector<RunnerState> {
    override suspend fun emit(state: RunnerState) {
        // Non-terminal states are ignored, so collection goes on until one of these three states
        // arrives.
        if (state == RunnerState.COMPLETED || state == RunnerState.FAILED || state == RunnerState.STOPPED) {
            withContext(Dispatchers.Main.immediate) {
                // The branches read the runner's current state rather than the emitted value, so a
                // change made between the emission and this check decides the message.
                if (runner.state.value == RunnerState.COMPLETED) {
                    runtime._uiState.value =
                        runtime._uiState.value.copy(isLoading = false, statusText = "指令集执行完成")
                } else if (runner.state.value == RunnerState.FAILED) {
                    runtime._uiState.value =
                        runtime._uiState.value.copy(isLoading = false, error = "指令集执行失败")
                } else if (runner.state.value == RunnerState.STOPPED) {
                    // Stopping also clears any earlier error, while completion leaves
                    // error unchanged.
                    runtime._uiState.value =
                        runtime._uiState.value.copy(isLoading = false, error = null, statusText = "指令集执行已停止")
                }
            }
            // Stops collecting the state flow once a terminal state is reached
            throw CancellationException("Execution finished")
        }
    }
}
