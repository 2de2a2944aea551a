package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the block, then waits on runner state; the progress job runs beside it and is cancelled on
 * every exit path.
 */
internal suspend fun CoroutineScope.runWithStepProgress(
    executionBlock: suspend () -> Unit,
    runner: InstructionRunner,
    executableSteps: List<InstructionStepEntity>,
    displayDescriptions: List<String>,
    runtime: AgentRuntime
) {
    // Independent progress tracking
    val progressJob = launch {
        StepProgressJob(runner, executableSteps, displayDescriptions, runtime).run()
    }

    try {
        executionBlock()

        // Wait for runner to complete
        runner.state.collect(RunnerStateCollector(runner, runtime))
    } catch (e: CancellationException) {
        // task action cancelled..
    } catch (e: Throwable) {
        // Cancel before rethrowing so progress tracking stops with the failure.
        progressJob.cancel() // Stop progress tracking on error
        throw e
    }

    // Clean up - stop progress tracking
    progressJob.cancel()
}
