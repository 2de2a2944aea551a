/*
 * Exposes the context-round limit as an Int flow; collecting it runs the upstream collection
 * through a new MaxContextRoundsSyncCollector per collector.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MaxContextRoundsSyncFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MaxContextRoundsSyncCollector(collector))
    }
}
