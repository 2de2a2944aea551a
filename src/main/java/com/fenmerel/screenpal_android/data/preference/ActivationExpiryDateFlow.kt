/*
 * Maps each preferences snapshot from the source to the stored activation expiry date, so
 * collectors follow every store change.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 激活到期日 */
class ActivationExpiryDateFlow(private val source: Flow<Preferences>) : Flow<String?> {
    /**
     * Emits null when the key is unset, once per upstream snapshot, even when the value has not
     * changed.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = source.collect { prefs ->
        collector.emit(prefs[PreferenceKeys.ACTIVATION_EXPIRY_DATE])
    }
}
