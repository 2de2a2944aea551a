/*
 * Turns the preferences stream into a stream of the stored API key, emitting on every preferences
 * snapshot.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** API 密钥 */
class ApiKeyFlow(private val source: Flow<Preferences>) : Flow<String?> {
    /**
     * Emits null while no key is saved; unrelated preference writes still cause a repeated
     * emission.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = source.collect { prefs ->
        collector.emit(prefs[PreferenceKeys.API_KEY])
    }
}
