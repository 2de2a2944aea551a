/*
 * Turns each preferences snapshot into the wake-up flag for a downstream collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WakeupEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as enabled, so wake-up is on by default.
        collector.emit(value[PreferenceKeys.WAKEUP_ENABLED] ?: true)

    }
}
