/*
 * Forwards the executor model provider from each Preferences snapshot to the wrapped collector,
 * and emits null while the key is unset.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExecutorModelProviderSyncCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.EXECUTOR_MODEL_PROVIDER])
    }
}
