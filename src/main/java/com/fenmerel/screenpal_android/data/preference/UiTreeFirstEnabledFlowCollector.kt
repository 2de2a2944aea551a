/*
 * Maps each preferences snapshot to the UI-tree-first flag for a downstream collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * [UiTreeFirstEnabledFlow] 的内部 [FlowCollector]。
 */
internal class UiTreeFirstEnabledFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as true, so the option stays on until false is explicitly stored.
        val enabled = value[PreferenceKeys.UI_TREE_FIRST_ENABLED] ?: true
        downstream.emit(enabled)
    }
}
