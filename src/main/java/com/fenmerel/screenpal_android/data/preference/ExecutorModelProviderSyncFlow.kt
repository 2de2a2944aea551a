/*
 * Maps the Preferences flow to the executor model provider, where each collect runs a new
 * collection of the source through ExecutorModelProviderSyncCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExecutorModelProviderSyncFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ExecutorModelProviderSyncCollector(collector))
    }
}
