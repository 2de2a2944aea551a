/*
 * Exposes the execution-step limit as an Int flow; each collect wraps the caller's collector in a
 * MaxExecutionStepsSyncCollector and collects upstream.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MaxExecutionStepsSyncFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MaxExecutionStepsSyncCollector(collector))
    }
}
