/*
 * Handles a voice wake-up. When operationGuard.check returns false, the wake-up is dropped and
 * wake listening restarts. Otherwise, if the panel is hidden, the service can speak a greeting,
 * show the panel on the first audio frame and start recognition once speech is done. If the panel
 * is already visible, it greets at most and re-arms wake-up.
 */
package com.fenmerel.screenpal_android.overlay

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.core.voice.VoiceController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun handleWakeup(service: FloatingAssistantService) {
    // 语音触发前置门控：当存在活动/审批中任务时忽略唤醒
    if (!service.operationGuard.check(
            isTaskRunning = false,
            isPlanReady = true,
            awaitingStepApproval = true,
            awaitingUserReply = true,
            awaitingGoalApproval = true
        )
    ) {
        VoiceController.getInstance(service).restartWakeup()
        return
    }
    // 语音触发唤醒：如果面板未显示，启动语音识别
    if (!service.panelManager.isVisible()) {
        // 定义识别启动逻辑
        val startRecognition = {
            service.scope.launch(Dispatchers.Main) {
                // The lambda only launches a coroutine, so the 200 ms wait runs on the main
                // dispatcher without blocking the TTS callback.
                startRecognitionAfterDelay(service)
            }
        }

        // 检查TTS是否开启，如果开启则在读完语音后启动语音识别
        if (service.ttsEnabled && service.ttsManager != null) {
            // With TTS, showing the panel waits for the first audio frame and recognition waits
            // for onDone. Recognition therefore starts only after the greeting has finished.
            service.ttsManager?.speakWithFirstFrameCallback(
                service.getString(R.string.i_am_here),
                onFirstFrame = {
                    service.scope.launch(Dispatchers.Main) {
                        toggleOrResetPanel(service)
                    }
                },
                onDone = {
                    // TTS完成后启动语音识别
                    startRecognition()
                }
            )
        } else {
            // TTS关闭（或没有语音播报），立即打开面板并启动语音识别
            if (!service.panelManager.isVisible()) {
                service.stateManager.togglePanel()
            } else {
                service.panelManager.resetInput()
            }
            startRecognition()
        }
    } else {
        if (service.ttsEnabled && service.ttsManager != null) {
            service.ttsManager?.speak(service.getString(R.string.i_am_here))
        }
        // A visible panel gets no new recognition here; only wake listening is restarted.
        VoiceController.getInstance(service).restartWakeup()
    }
}
