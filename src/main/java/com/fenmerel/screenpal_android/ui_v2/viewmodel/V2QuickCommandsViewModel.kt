/*
 * Exposes the stored instruction sets and the agent runtime's playback state to the quick-commands
 * screen, and passes run and stop requests straight to the app-wide runtime. Each emission of the
 * instruction list is wrapped in a new UI state.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.agent.AgentUiState

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class V2QuickCommandsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as ScreenPalApplication
    private val instructionRepository = app.instructionRepository
    private val agentRuntime = app.agentRuntime

    /**
     * Starts with an empty default state, and upstream collection continues for 5000 ms after the
     * last collector leaves, so a collector returning within that window reuses the running
     * upstream.
     */
    val uiState: StateFlow<V2QuickCommandsUiState> =
        instructionRepository.getAllInstructionSets()
            .map { sets -> V2QuickCommandsUiState(sets) }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = V2QuickCommandsUiState()
            )

    /** 回放进度与结果（逐步进度、完成、失败、已停止或错误）。 */
    val runtimeState: StateFlow<AgentUiState> = agentRuntime.uiState

    fun runInstruction(instructionSetId: String) {
        agentRuntime.runInstruction(instructionSetId)
    }

    fun stopInstruction() {
        agentRuntime.stopTask()
    }
}
