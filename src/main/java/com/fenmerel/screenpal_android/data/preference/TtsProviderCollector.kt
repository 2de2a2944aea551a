/*
 * Maps each Preferences snapshot it receives to the TTS_PROVIDER string and forwards it
 * downstream.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TtsProviderCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset key emits "aliyun" rather than null.
        collector.emit(value[PreferenceKeys.TTS_PROVIDER] ?: "aliyun")
    }
}
