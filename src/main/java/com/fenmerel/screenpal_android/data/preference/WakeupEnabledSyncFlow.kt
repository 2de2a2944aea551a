/*
 * Exposes the wake-up flag as a Boolean flow over preferences, reading true while the key is
 * unset.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WakeupEnabledSyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once for each upstream preferences snapshot.
        upstream.collect(WakeupEnabledCollector(collector))

    }
}
