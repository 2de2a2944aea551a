/*
 * Presents a preferences stream as an Int stream of the config version, handing each snapshot to
 * ConfigVersionSyncFlowCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConfigVersionSyncFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ConfigVersionSyncFlowCollector(collector))
    }
}
