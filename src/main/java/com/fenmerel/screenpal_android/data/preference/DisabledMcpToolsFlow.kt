/*
 * Turns the preferences stream into a stream of disabled MCP tool names by handing each collection
 * to a mapping collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * disabledMcpTools 的 Flow 包装。
 */
internal class DisabledMcpToolsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<Set<String>> {
    /**
     * Every collect call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(DisabledMcpToolsFlowCollector(collector, repository))
    }
}
