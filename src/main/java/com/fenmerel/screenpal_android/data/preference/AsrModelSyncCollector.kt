/*
 * Forwards the ASR model ID from each Preferences snapshot to the wrapped collector, never
 * emitting null.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import com.fenmerel.screenpal_android.config.AppConfig
import kotlinx.coroutines.flow.FlowCollector

class AsrModelSyncCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    /**
     * This suspends until the downstream collector returns, so a slow consumer holds back the
     * upstream.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.ASR_MODEL] ?: AppConfig.DEFAULT_ASR_MODEL)
    }
}
