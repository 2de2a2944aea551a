/*
 * Maps each Preferences snapshot it receives to the VOICEPRINT_ENABLED flag and forwards that
 * Boolean downstream.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VoiceprintEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key emits false.
        collector.emit(value[PreferenceKeys.VOICEPRINT_ENABLED] ?: false)
    }
}
