/*
 * Clears the pending shortcut, then posts a fixed confirmation as an assistant message.
 */
package com.fenmerel.screenpal_android.core.agent

suspend fun AgentRuntime.showShortcutAddedMessage() {
    _uiState.value = _uiState.value.copy(pendingShortcut = null)
    appendAssistantMessage("已添加到快捷指令")
}
