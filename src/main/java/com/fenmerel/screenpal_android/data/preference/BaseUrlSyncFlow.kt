package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the preferences stream to the stored base URL, defaulting to an empty string.
 */
class BaseUrlSyncFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Upstream errors and cancellation pass through unchanged; each collection gets a new mapping
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(BaseUrlSyncFlowCollector(collector))
    }
}
