package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VoiceprintThresholdCollector(
    private val collector: FlowCollector<Float>,
) : FlowCollector<Preferences> {

    /**
     * Example: stored "0.75" emits 0.75f, while "abc" or a missing entry emits 0.6f.
     */
    override suspend fun emit(value: Preferences) {
        // The threshold is stored as a string; unparsable or missing values fall back to the default
        collector.emit(
            value[PreferenceKeys.VOICEPRINT_THRESHOLD]?.toFloatOrNull() ?: 0.6f,
        )
    }
}
