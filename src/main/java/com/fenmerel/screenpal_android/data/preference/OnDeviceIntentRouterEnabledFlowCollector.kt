/*
 * Maps each preferences snapshot to the on-device intent router flag.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * [OnDeviceIntentRouterEnabledFlow] 的内部 [FlowCollector]。
 */
internal class OnDeviceIntentRouterEnabledFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as false, so the router stays off until true is explicitly stored.
        val enabled = value[PreferenceKeys.ON_DEVICE_INTENT_ROUTER_ENABLED] ?: false
        downstream.emit(enabled)
    }
}
