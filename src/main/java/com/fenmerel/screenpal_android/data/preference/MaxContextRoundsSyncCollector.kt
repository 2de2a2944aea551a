/*
 * Maps each preference snapshot to MAX_CONTEXT_ROUNDS and forwards it downstream, substituting 6
 * when the key has never been written.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MaxContextRoundsSyncCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.MAX_CONTEXT_ROUNDS] ?: 6)
    }
}
