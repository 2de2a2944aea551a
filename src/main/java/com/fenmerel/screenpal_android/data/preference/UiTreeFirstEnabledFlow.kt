/*
 * Each collect call collects upstream once through a new UiTreeFirstEnabledCollector, so every
 * Preferences snapshot reaches the caller as a Boolean; it returns when upstream completes.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * uiTreeFirstEnabled 的 Flow 包装，默认 true。
 */
class UiTreeFirstEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(UiTreeFirstEnabledCollector(collector))
    }
}
