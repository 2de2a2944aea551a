/*
 * Passes each snapshot's ASR API key, or null when unset, to the wrapped collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AsrApiKeySyncCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // There is no deduplication, so a change to any other key re-emits the same value.
        collector.emit(value[PreferenceKeys.ASR_API_KEY])
    }
}
