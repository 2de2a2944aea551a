/*
 * Resizes the floating bubble whenever the stored ball size in dp changes, suspending until the
 * collecting coroutine is cancelled or the flow completes.
 */
package com.fenmerel.screenpal_android.overlay

import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import kotlinx.coroutines.flow.collectLatest

internal suspend fun FloatingAssistantService.bindFloatingBallSize(preferencesRepository: PreferencesRepository) {
    preferencesRepository.floatingBallSize.collectLatest { sizeDp ->
        bubbleManager.updateSize(sizeDp)
    }
}
