package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the preferences stream to the stored ASR type, defaulting to "dashscope".
 */
class AsrTypeSyncFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect starts its own upstream collection; nothing is cached or deduplicated here.
        upstream.collect(AsrTypeSyncFlowCollector(collector))
    }
}
