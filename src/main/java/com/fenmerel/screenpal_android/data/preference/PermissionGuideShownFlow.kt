/*
 * Adapts a Preferences flow into a Boolean flow: each collect call collects upstream once through
 * a new PermissionGuideShownCollector, returning when upstream completes.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PermissionGuideShownFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PermissionGuideShownCollector(collector))
    }
}
