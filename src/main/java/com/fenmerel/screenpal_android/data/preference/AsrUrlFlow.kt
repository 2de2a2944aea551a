/*
 * Projects the preferences stream onto the saved ASR address, emitting a value for every
 * preferences snapshot received.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** ASR 语音识别地址（未设置时为空字符串） */
class AsrUrlFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * The elvis fallback turns a missing key into an empty string, so collectors never receive
     * null.
     */
    override suspend fun collect(collector: FlowCollector<String>) = source.collect { prefs ->
        collector.emit(prefs[PreferenceKeys.ASR_URL] ?: "")
    }
}
