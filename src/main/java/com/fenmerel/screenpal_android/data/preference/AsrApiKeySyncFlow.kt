package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps every [Preferences] emitted upstream to the stored ASR API key, or null when none is stored. */
class AsrApiKeySyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    /**
     * A new wrapper is created per collect call, so concurrent collectors never share one.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AsrApiKeySyncCollector(collector))
    }
}
