/*
 * Maps each preferences snapshot to the developer mode flag, and emits false when the key has
 * never been written.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeveloperModeEnabledSyncFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferenceKeys.DEVELOPER_MODE_ENABLED] ?: false)
    }
}
