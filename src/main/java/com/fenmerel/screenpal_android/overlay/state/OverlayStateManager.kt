package com.fenmerel.screenpal_android.overlay.state

import com.fenmerel.screenpal_android.core.agent.AgentUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 持有 [OverlayState]。状态立即更新（面板是否可见可在切换后马上读到），
 * 服务收集 [state] 再把每个状态交给 renderState 绘制。
 */
class OverlayStateManager {
    private val _state = MutableStateFlow(OverlayState())
    val state: StateFlow<OverlayState> = _state.asStateFlow()

    fun togglePanel() {
        _state.update { it.copy(isPanelVisible = !it.isPanelVisible) }
    }

    fun setActivationStatus(isActivated: Boolean) {
        _state.update { it.copy(isActivated = isActivated) }
    }

    /** 运行时状态：执行中或指令集回放中都算任务在跑；错误优先，其次是执行中的进度，最后是结果。 */
    fun updateRuntimeState(state: AgentUiState) {
        _state.update {
            val running = state.isLoading || state.isReplayPlaying
            it.copy(
                isTaskRunning = running,
                statusText = state.error ?: state.progressMessage.takeIf { running && it.isNotEmpty() }
                    ?: state.statusText ?: state.taskCompletedMessage,
            )
        }
    }
}
