/*
 * Called from handleWakeup's first-frame callback on Main. It flips the panel through
 * stateManager, then checks the result through panelManager.
 */
package com.fenmerel.screenpal_android.overlay

internal fun toggleOrResetPanel(service: FloatingAssistantService) {
    // 先切换面板
    service.stateManager.togglePanel()
    // 切换后若面板不可见，再切换一次使其显示；否则重置输入
    if (!service.panelManager.isVisible()) {
        service.stateManager.togglePanel()
    } else {
        service.panelManager.resetInput()
    }
}
