package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps every [Preferences] emitted upstream to the AI provider (defaults to volcengine). */
class AiProviderSyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Upstream errors and cancellation pass straight through to the caller; none are caught here.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AiProviderSyncCollector(collector))
    }
}
