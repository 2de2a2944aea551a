/*
 * Unwraps each Preferences snapshot into its activation code and hands it to the wrapped
 * collector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActivationCodeSyncCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is forwarded as null rather than skipped.
        collector.emit(value[PreferenceKeys.ACTIVATION_CODE])
    }
}
