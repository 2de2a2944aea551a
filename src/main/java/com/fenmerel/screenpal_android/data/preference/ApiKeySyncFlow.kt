package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps every [Preferences] emitted upstream to the stored API key,
 * or null when none is stored.
 */
class ApiKeySyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    /**
     * Emits exactly one value per upstream Preferences, in the same order, with no filtering.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ApiKeySyncCollector(collector))
    }
}
