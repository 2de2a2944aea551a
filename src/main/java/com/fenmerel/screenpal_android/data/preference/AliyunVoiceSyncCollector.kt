/*
 * Forwards the Aliyun voice setting from each Preferences snapshot to the wrapped collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AliyunVoiceSyncCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to "longhuhu_v3" when the key is unset, keeping the output non-null.
        collector.emit(value[PreferenceKeys.ALIYUN_VOICE] ?: "longhuhu_v3")
    }
}
