/*
 * Forwards the AI provider setting from each Preferences snapshot to the wrapped collector, once
 * per snapshot.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiProviderSyncCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits "volcengine", so downstream never sees null.
        collector.emit(value[PreferenceKeys.AI_PROVIDER] ?: "volcengine")
    }
}
