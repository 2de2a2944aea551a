/*
 * Maps the Preferences flow to the disabled skill ID set, where every collect starts a new
 * collection of the source flow through a fresh DisabledSkillIdsSyncCollector.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisabledSkillIdsSyncFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(DisabledSkillIdsSyncCollector(collector, repository))
    }
}
