/*
 * Parses the threshold string in each preferences snapshot into a float for the downstream
 * collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * [VoiceprintThresholdFlow] 的内部 [FlowCollector]。
 */
internal class VoiceprintThresholdFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // For example, "0.75" gives 0.75f, while "abc" or a missing key gives 0.6f; there is no
        // range check, so "1.5" is emitted as 1.5f.
        val raw = value[PreferenceKeys.VOICEPRINT_THRESHOLD]
            ?.toFloatOrNull() ?: 0.6f
        downstream.emit(raw)
    }
}
