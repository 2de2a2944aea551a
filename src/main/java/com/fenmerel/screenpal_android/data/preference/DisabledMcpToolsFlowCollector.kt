/*
 * Maps each preferences snapshot to the disabled MCP tool set, leaving the parsing to the
 * repository.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * [DisabledMcpToolsFlow] 的内部 [FlowCollector]。
 */
internal class DisabledMcpToolsFlowCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * A missing key passes null to parseStringSet, and exactly one set is emitted per upstream
     * snapshot.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.parseStringSet(value[PreferenceKeys.DISABLED_MCP_TOOLS]))
    }
}
