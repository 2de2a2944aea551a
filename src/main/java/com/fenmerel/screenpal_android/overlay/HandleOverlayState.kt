/*
 * Passes an overlay state unchanged to the service's renderState.
 */
package com.fenmerel.screenpal_android.overlay

import com.fenmerel.screenpal_android.overlay.state.OverlayState

internal suspend fun handleOverlayState(service: FloatingAssistantService, state: OverlayState) {
    service.renderState(state)
}
