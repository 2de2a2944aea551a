/*
 * Maps each preference snapshot to its IS_ACTIVATED flag and forwards it downstream; a missing key
 * is emitted as false.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class IsActivatedSyncCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.IS_ACTIVATED] ?: false)
    }
}
