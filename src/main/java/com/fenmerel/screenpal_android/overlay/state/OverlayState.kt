package com.fenmerel.screenpal_android.overlay.state

/**
 * 悬浮助手的界面状态快照：面板是否展开、任务是否在跑、设备是否已激活，以及面板上显示的状态文字。
 * 只通过 [OverlayStateManager] 修改。
 */
data class OverlayState(
    val isPanelVisible: Boolean = false,
    val isTaskRunning: Boolean = false,
    val isActivated: Boolean = false,
    val statusText: String? = null,
)
