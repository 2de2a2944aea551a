/*
 * Receives preferences snapshots and emits the ASR URL, or an empty string when the key is unset.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AsrUrlSyncFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferenceKeys.ASR_URL] ?: "")
    }
}
