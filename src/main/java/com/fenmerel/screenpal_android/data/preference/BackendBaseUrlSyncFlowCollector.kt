/*
 * Forwards the BACKEND_BASE_URL value from each snapshot downstream, and emits an empty string
 * when no value is stored.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BackendBaseUrlSyncFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferenceKeys.BACKEND_BASE_URL] ?: "")
    }
}
