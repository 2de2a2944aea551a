/*
 * Maps each preferences snapshot to a model name, using AppConfig.DEFAULT_MODEL_NAME when none is
 * stored.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import com.fenmerel.screenpal_android.config.AppConfig

import kotlinx.coroutines.flow.FlowCollector

/**
 * [ModelNameFlow] 的内部 [FlowCollector]。
 */
internal class ModelNameFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a missing key falls back to the default, so a stored empty string is emitted
        // unchanged.
        val name = value[PreferenceKeys.MODEL_NAME] ?: AppConfig.DEFAULT_MODEL_NAME
        downstream.emit(name)
    }
}
