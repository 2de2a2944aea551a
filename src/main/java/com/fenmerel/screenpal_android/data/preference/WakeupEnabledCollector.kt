package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WakeupEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // A missing key counts as enabled, so true is emitted until a value is saved.
        collector.emit(prefs[PreferenceKeys.WAKEUP_ENABLED] ?: true)

    }
}
