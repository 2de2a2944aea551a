package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits once per Preferences update, so an unchanged flag value is repeated to the downstream
 * collector.
 */
class FloatingAssistantEnabledSyncCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Treated as enabled when the preference has never been set
        collector.emit(value[PreferenceKeys.FLOATING_ASSISTANT_ENABLED] ?: true)
    }
}
