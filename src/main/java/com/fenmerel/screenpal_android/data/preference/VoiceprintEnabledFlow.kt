/*
 * Adapts a Preferences flow into a Boolean flow: each collect call collects upstream once through
 * a new VoiceprintEnabledCollector, returning when upstream completes.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceprintEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VoiceprintEnabledCollector(collector))
    }
}
