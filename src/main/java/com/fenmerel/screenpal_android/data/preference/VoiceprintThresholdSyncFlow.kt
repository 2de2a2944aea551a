/*
 * Maps the preference stream to voiceprint threshold values by wrapping each downstream collector
 * in VoiceprintThresholdCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 声纹阈值监听流。
 */
internal class VoiceprintThresholdSyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // The flow is cold: every collect call starts its own upstream collection.
        upstream.collect(VoiceprintThresholdCollector(collector))
    }
}
