package com.fenmerel.screenpal_android.core.agent

import android.util.Log
import com.fenmerel.screenpal_android.core.agent.framework.AgentMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class UiUpdateCollector(private val runtime: AgentRuntime) : FlowCollector<AgentMessage> {
    /**
     * Applies each bus message on the main thread; a failing update is logged and dropped so
     * collection continues.
     */
    override suspend fun emit(value: AgentMessage) {
        try {
            withContext(Dispatchers.Main.immediate) {
                runtime.handleUiUpdates(value)
            }
        } catch (e: Exception) {
            Log.e("AgentRuntime", "Error handling UI update for message: $value", e)
        }
    }
}
