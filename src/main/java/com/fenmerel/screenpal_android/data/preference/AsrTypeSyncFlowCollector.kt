/*
 * Turns each preferences snapshot passed in by AsrTypeSyncFlow into the ASR type string, using
 * "dashscope" when the key is absent.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AsrTypeSyncFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits once for every snapshot, so an unchanged value is emitted again whenever some
        // other key changes.
        downstream.emit(value[PreferenceKeys.ASR_TYPE] ?: "dashscope")
    }
}
