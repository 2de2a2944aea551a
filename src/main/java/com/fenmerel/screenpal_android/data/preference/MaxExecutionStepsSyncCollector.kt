/*
 * Forwards each snapshot's MAX_EXECUTION_STEPS value downstream; when the key is missing it emits
 * Int.MAX_VALUE (2147483647) rather than a small number.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MaxExecutionStepsSyncCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.MAX_EXECUTION_STEPS] ?: Int.MAX_VALUE)
    }
}
