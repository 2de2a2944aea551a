/*
 * Emits the stored config version for each preferences snapshot.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConfigVersionSyncFlowCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields 0, so collectors see 0 until a version has been written.
        downstream.emit(value[PreferenceKeys.CONFIG_VERSION] ?: 0)
    }
}
