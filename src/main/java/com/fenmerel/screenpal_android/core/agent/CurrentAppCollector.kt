/*
 * Relays the accessibility service's current-app changes into the agent runtime.
 */
package com.fenmerel.screenpal_android.core.agent

import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import kotlinx.coroutines.flow.collectLatest

/** Forwards [service]'s current-app flow to [updateCurrentApp]. */
suspend fun AgentRuntime.collectCurrentApp(service: ScreenPalAccessibilityService) {
    // collectLatest cancels a still-running update when a newer name arrives.
    service.currentApp.collectLatest { appName -> updateCurrentApp(appName) }
}
