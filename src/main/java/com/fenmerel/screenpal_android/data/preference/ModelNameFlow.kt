/*
 * Turns the preferences stream into a stream of model names through a per-collection mapping
 * collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * modelName 的 Flow 包装，未设置时使用 AppConfig.DEFAULT_MODEL_NAME。
 */
internal class ModelNameFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Every collect call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ModelNameFlowCollector(collector))
    }
}
