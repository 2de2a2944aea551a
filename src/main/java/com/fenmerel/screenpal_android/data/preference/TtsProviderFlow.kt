/*
 * Adapts a Preferences flow into a String flow: each collect call collects upstream once through a
 * new TtsProviderCollector, returning when upstream completes.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsProviderFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TtsProviderCollector(collector))
    }
}
