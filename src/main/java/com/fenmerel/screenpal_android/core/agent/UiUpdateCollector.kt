package com.fenmerel.screenpal_android.core.agent

import android.util.Log
import com.fenmerel.screenpal_android.core.agent.framework.AgentMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class UiUpdateCollector(private val runtime: AgentRuntime) : FlowCollector<AgentMessage> {
    /**
     * Applies each bus message on the main thread; a failing update is logged and dropped so
     * collection continues, while a cancelled collection ends.
     */
    override suspend fun emit(value: AgentMessage) {
        try {
            withContext(Dispatchers.Main.immediate) {
                runtime.handleUiUpdates(value)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("AgentRuntime", "Error handling UI update for message: $value", e)
        }
    }
}
