package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps every [Preferences] emitted upstream to the Aliyun voice (defaults to longhuhu_v3). */
class AliyunVoiceSyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Emission suspends until the downstream collector returns, so a slow consumer also paces
     * upstream reads.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AliyunVoiceSyncCollector(collector))
    }
}
