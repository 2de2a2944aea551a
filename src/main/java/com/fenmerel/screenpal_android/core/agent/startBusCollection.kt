/*
 * Starts collecting the agent bus on a background coroutine, replacing any earlier collection, and
 * hands each message to UiUpdateCollector for the UI.
 */
package com.fenmerel.screenpal_android.core.agent

import android.util.Log
import com.fenmerel.screenpal_android.core.agent.framework.AgentBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun startBusCollection(runtime: AgentRuntime, bus: AgentBus) {
        // Cancelling first keeps a single collector, so repeated calls don't handle each message
        // twice.
        runtime.busCollectionJob?.cancel()
        runtime.busCollectionJob =
            runtime.scope.launch(Dispatchers.Default) { // Run bus collection on background thread
                try {
                    bus.events.collect(UiUpdateCollector(runtime))
                } catch (e: Exception) {
                    Log.e("AgentRuntime", "Bus collection failed", e)
                }
            }
    }
