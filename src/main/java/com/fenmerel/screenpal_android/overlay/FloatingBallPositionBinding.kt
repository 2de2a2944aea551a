/*
 * Keeps the bubble manager's saved position in step with the stored floating-ball coordinates.
 */
package com.fenmerel.screenpal_android.overlay

import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

internal suspend fun FloatingAssistantService.bindFloatingBallPosition(preferencesRepository: PreferencesRepository) {
    // Emits only once both coordinates have a value, then pairs each update with the other's
    // latest.
    combine(
        preferencesRepository.floatingBallX,
        preferencesRepository.floatingBallY
    ) { x, y -> x to y }.collectLatest { (x, y) ->
        bubbleManager.setSavedPosition(x, y)
    }
}
