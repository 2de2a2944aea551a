/*
 * Adapts a flow of preference snapshots into a Boolean flow; each collect runs the upstream
 * through a new FloatingAssistantEnabledSyncCollector wrapping the caller's collector.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FloatingAssistantEnabledSyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FloatingAssistantEnabledSyncCollector(collector))
    }
}
