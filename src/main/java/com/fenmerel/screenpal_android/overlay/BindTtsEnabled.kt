/*
 * Copies each ttsEnabled value from the repository onto the service, suspending until that flow
 * completes.
 */
package com.fenmerel.screenpal_android.overlay

import com.fenmerel.screenpal_android.data.preference.PreferencesRepository

import kotlinx.coroutines.flow.collectLatest

internal suspend fun bindTtsEnabled(repository: PreferencesRepository, service: FloatingAssistantService) {
    repository.ttsEnabled.collectLatest { enabled ->
        applyTtsEnabled(service, enabled)
    }
}
