package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps every [Preferences] emitted upstream to the ASR model ID
 * (defaults to AppConfig.DEFAULT_ASR_MODEL).
 */
class AsrModelSyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Downstream sees the model on every upstream emission, including repeats when unrelated
     * preferences change.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AsrModelSyncCollector(collector))
    }
}
