package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps every [Preferences] emitted upstream to the stored activation code,
 * or null when none is stored.
 */
class ActivationCodeSyncFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each collect call starts a fresh upstream collection; nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ActivationCodeSyncCollector(collector))
    }
}
