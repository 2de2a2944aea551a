/*
 * Presents a preferences stream as a stream of the backend base URL, decoding each snapshot
 * through BackendBaseUrlSyncFlowCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackendBaseUrlSyncFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(BackendBaseUrlSyncFlowCollector(collector))
    }
}
