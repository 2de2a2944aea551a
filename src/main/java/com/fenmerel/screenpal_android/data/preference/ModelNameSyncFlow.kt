/*
 * Exposes the model name as a String flow; each collection drives the upstream preferences through
 * a new ModelNameSyncCollector wrapping the caller.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ModelNameSyncFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ModelNameSyncCollector(collector))
    }
}
