/*
 * Maps each Preferences snapshot it receives to the ON_DEVICE_INTENT_ROUTER_ENABLED flag and
 * forwards that Boolean downstream.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OnDeviceIntentRouterEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key emits false, so every snapshot yields a value.
        collector.emit(value[PreferenceKeys.ON_DEVICE_INTENT_ROUTER_ENABLED] ?: false)
    }
}
