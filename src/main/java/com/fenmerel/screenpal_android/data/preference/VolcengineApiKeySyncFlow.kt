/*
 * Exposes the Volcengine API key as a flow that emits null whenever the key is missing from
 * preferences.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VolcengineApiKeySyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collection subscribes to the upstream flow again.
        upstream.collect(VolcengineApiKeyCollector(collector))
    }
}
