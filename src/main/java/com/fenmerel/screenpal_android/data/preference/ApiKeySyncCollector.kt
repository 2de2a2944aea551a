/*
 * Forwards the stored API key from each Preferences snapshot to the wrapped collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApiKeySyncCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits null; no default is substituted.
        collector.emit(value[PreferenceKeys.API_KEY])
    }
}
