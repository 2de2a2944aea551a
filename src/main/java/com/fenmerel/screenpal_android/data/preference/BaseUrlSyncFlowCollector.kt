/*
 * Forwards the BASE_URL value from each preferences snapshot downstream, with an empty string in
 * its place when it is missing.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlSyncFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferenceKeys.BASE_URL] ?: "")
    }
}
