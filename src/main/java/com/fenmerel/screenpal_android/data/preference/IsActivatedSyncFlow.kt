/*
 * Exposes the activation flag as a Boolean flow; every collect starts a new upstream collection
 * wrapped in its own IsActivatedSyncCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class IsActivatedSyncFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(IsActivatedSyncCollector(collector))
    }
}
