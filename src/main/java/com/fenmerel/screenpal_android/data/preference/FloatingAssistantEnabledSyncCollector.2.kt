package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FloatingAssistantEnabledSyncCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so the assistant starts disabled until a value is stored.
        collector.emit(value[PreferenceKeys.FLOATING_ASSISTANT_ENABLED] ?: false)
    }
}
