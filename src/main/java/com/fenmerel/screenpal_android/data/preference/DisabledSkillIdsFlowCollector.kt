/*
 * Maps each preferences snapshot to the disabled skill ID set, leaving the parsing to the
 * repository.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * [DisabledSkillIdsFlow] 的内部 [FlowCollector]。
 */
internal class DisabledSkillIdsFlowCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * A missing key passes null to parseStringSet, and exactly one set is emitted per upstream
     * snapshot.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.parseStringSet(value[PreferenceKeys.DISABLED_SKILL_IDS]))
    }
}
