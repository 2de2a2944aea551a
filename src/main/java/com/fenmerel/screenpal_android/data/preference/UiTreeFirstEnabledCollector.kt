/*
 * Maps each Preferences snapshot it receives to the UI_TREE_FIRST_ENABLED flag and forwards that
 * Boolean downstream.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UiTreeFirstEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key emits true, unlike the other Boolean flags here.
        collector.emit(value[PreferenceKeys.UI_TREE_FIRST_ENABLED] ?: true)
    }
}
