/*
 * Turns each Preferences snapshot into the parsed set of disabled MCP tools and passes it on, once
 * per snapshot, even when this key did not change.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DisabledMcpToolsSyncCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null when the key has never been written.
        val raw = value[PreferenceKeys.DISABLED_MCP_TOOLS]
        collector.emit(repository.parseStringSet(raw))
    }
}
