/*
 * Presents a preferences stream as a Boolean stream that tells whether developer mode is on, with
 * one value per upstream snapshot.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeveloperModeEnabledSyncFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DeveloperModeEnabledSyncFlowCollector(collector))
    }
}
