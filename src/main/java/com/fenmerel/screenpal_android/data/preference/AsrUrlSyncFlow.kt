/*
 * Presents a preferences stream as a stream of the stored ASR URL string.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AsrUrlSyncFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collection wraps the caller's collector and subscribes to the upstream again, giving
     * one output per snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AsrUrlSyncFlowCollector(collector))
    }
}
