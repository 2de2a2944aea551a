/*
 * Turns the preferences stream into a stream of voiceprint thresholds through a per-collection
 * mapping collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * voiceprint_threshold 的 Flow 包装，默认 0.6。
 *
 * 存储值为字符串，未设置或无法解析为浮点数时使用默认值。
 */
internal class VoiceprintThresholdFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    /**
     * Every collect call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(VoiceprintThresholdFlowCollector(collector))
    }
}
