/*
 * Exposes the language setting as a String flow; each collection subscribes to the upstream
 * preferences through a fresh LanguageSyncCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LanguageSyncFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LanguageSyncCollector(collector))
    }
}
