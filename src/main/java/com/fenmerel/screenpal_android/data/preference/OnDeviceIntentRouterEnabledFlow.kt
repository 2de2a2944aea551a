/*
 * Each collect call collects upstream once through a new OnDeviceIntentRouterEnabledCollector, so
 * every Preferences snapshot reaches the caller as a Boolean; it returns when upstream completes.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * onDeviceIntentRouterEnabled 的 Flow 包装，默认 false。
 */
class OnDeviceIntentRouterEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OnDeviceIntentRouterEnabledCollector(collector))
    }
}
