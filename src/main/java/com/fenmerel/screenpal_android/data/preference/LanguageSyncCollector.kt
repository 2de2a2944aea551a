/*
 * Maps each preference snapshot to the stored LANGUAGE string and forwards it downstream; when the
 * key is unset it emits "zh".
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LanguageSyncCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.LANGUAGE] ?: "zh")
    }
}
