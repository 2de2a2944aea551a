/*
 * Hands the given text to the agent runtime to start a task.
 */
package com.fenmerel.screenpal_android.overlay

import com.fenmerel.screenpal_android.core.agent.AgentRuntime

internal suspend fun startOverlayTask(runtime: AgentRuntime, text: String) {
    runtime.startTask(text)
}
