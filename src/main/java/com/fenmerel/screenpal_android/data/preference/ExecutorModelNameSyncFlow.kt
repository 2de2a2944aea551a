/*
 * Maps the Preferences flow to the executor model name, where each collect runs a new collection
 * of the source through ExecutorModelNameSyncCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExecutorModelNameSyncFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ExecutorModelNameSyncCollector(collector))
    }
}
