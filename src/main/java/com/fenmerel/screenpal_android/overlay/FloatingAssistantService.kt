/*
 * Foreground service that hosts the overlay. onCreate builds the managers and posts a
 * low-importance notification; it stops at once if the app may not draw over other apps. Otherwise
 * it shows the bubble and launches coroutines on a main-thread scope, each following one source
 * such as runtime state, activation, ball position, size, TTS setting or list visibility.
 * Wake-word listening is switched on and off from a combined flag. The bubble and panel managers
 * call back into the public methods here, and onDestroy removes the views and cancels the scope.
 */
package com.fenmerel.screenpal_android.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.agent.AgentUiState
import com.fenmerel.screenpal_android.core.tts.TtsEngine
import com.fenmerel.screenpal_android.core.tts.TtsManager
import com.fenmerel.screenpal_android.core.voice.VoiceController
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.overlay.state.OverlayState
import com.fenmerel.screenpal_android.overlay.state.OverlayStateManager
import com.fenmerel.screenpal_android.util.OperationGuard
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 悬浮助手前台服务：在其他应用上层显示悬浮球（位置与大小来自设置）和面板（输入、语音、步骤）。
 * 面板里输入或说出的指令交给 agentRuntime.startTask；以 [ACTION_RUN_INSTRUCTION] 启动时回放指令集。
 * 把悬浮球拖到底部的关闭区域会把开关存为关闭并停止服务；任务进行中失去激活则停止任务。
 */
class FloatingAssistantService : Service() {

    /**
     * Main dispatcher because the collectors update views. SupervisorJob keeps one failing
     * collector from stopping the others. The scope is cancelled in onDestroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var preferencesRepository: PreferencesRepository
    lateinit var operationGuard: OperationGuard
    /**
     * Created with the service object, so it exists before onCreate runs.
     */
    val stateManager = OverlayStateManager()
    lateinit var panelManager: FloatingPanelManager
    lateinit var bubbleManager: FloatingBubbleManager
    lateinit var stepsManager: FloatingStepsManager
    /**
     * Stays null when onCreate stops early for lack of overlay permission. onDestroy therefore
     * calls it with ?.
     */
    var ttsManager: TtsEngine? = null

    /** 由 [bindTtsEnabled] 跟随设置更新；handleWakeup 与回复播报读取它。 */
    var ttsEnabled: Boolean = false

    private val app get() = application as ScreenPalApplication
    /**
     * The last completion message handed to the speech path. It is cleared when a new run starts
     * loading.
     */
    private var lastSpokenMessage: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        preferencesRepository = PreferencesRepository(this)
        operationGuard = OperationGuard(this)
        panelManager = FloatingPanelManager(this)
        bubbleManager = FloatingBubbleManager(this)
        stepsManager = FloatingStepsManager(this)
        // Called before the permission check, because a service started with
        // startForegroundService must call startForeground promptly or the system stops it with an
        // error.
        startForeground(NOTIFICATION_ID, buildNotification())
        // 没有悬浮窗权限时无法显示，直接停止
        if (!Settings.canDrawOverlays(this)) {
            ToastUtils.show(this, getString(R.string.floating_permission_request), Toast.LENGTH_LONG)
            stopSelf()
            // Returning skips the TTS engine, the bubble and all collectors, so onDestroy finds no
            // bubble view attached.
            return
        }
        ttsManager = TtsManager.getInstance(this)
        bubbleManager.show()

        // collectLatest drops handling of an older state as soon as a newer one arrives.
        scope.launch { stateManager.state.collectLatest { handleOverlayState(this@FloatingAssistantService, it) } }
        scope.launch { bindRuntime(app.agentRuntime) }
        scope.launch { bindActivationStatus(app.activationManager) }
        scope.launch { bindFloatingBallPosition(preferencesRepository) }
        scope.launch { bindFloatingBallSize(preferencesRepository) }
        scope.launch { bindTtsEnabled(preferencesRepository, this@FloatingAssistantService) }
        // taskListVisible lives in the companion object, so a value set before the service started
        // is applied right away.
        scope.launch { taskListVisible.collectLatest { stepsManager.setTaskListVisible(it) } }
        scope.launch {
            // 唤醒开关打开且设备已激活时监听唤醒词，每次唤醒交给 handleWakeup
            combine(preferencesRepository.wakeupEnabled, app.activationManager.isActivatedState) { enabled, activated ->
                enabled && activated
            }.collectLatest { listen ->
                val voiceController = VoiceController.getInstance(this@FloatingAssistantService)
                // collectLatest re-runs on every change of the combined flag, turning listening on
                // or off.
                if (listen) {
                    voiceController.startWakeup {
                        // Each wake-up is launched in scope, so it runs on the main thread and
                        // ends with the service.
                        scope.launch { handleWakeup(this@FloatingAssistantService) }
                    }
                } else {
                    voiceController.stopWakeup()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start request, including the first. An intent without an instruction id
        // does nothing, and the preview flag defaults to false.
        if (intent?.action == ACTION_RUN_INSTRUCTION) {
            val instructionId = intent.getStringExtra(EXTRA_INSTRUCTION_ID)
            if (instructionId != null) {
                app.agentRuntime.runInstruction(instructionId, intent.getBooleanExtra(EXTRA_IS_PREVIEW, false))
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the ?. on intent handles.
        return START_STICKY
    }

    override fun onDestroy() {
        // Called even if listening never started.
        VoiceController.getInstance(this).stopWakeup()
        if (::panelManager.isInitialized) panelManager.remove()
        if (::bubbleManager.isInitialized) bubbleManager.remove()
        if (::stepsManager.isInitialized) stepsManager.remove()
        ttsManager?.stop()
        scope.cancel()
        super.onDestroy()
    }

    /** 面板与其他视图跟随状态。 */
    fun renderState(state: OverlayState) {
        // Visibility is applied before render, on every state.
        if (state.isPanelVisible) panelManager.show() else panelManager.hide()
        panelManager.render(state)
    }

    /** 任务结束时的附带动作：开启播报时读出结果（同一条只读一次）。 */
    fun handleSideEffects(state: AgentUiState) {
        val message = state.taskCompletedMessage
        // While a run is loading, or when there is no message, nothing is spoken. Loading also
        // clears lastSpokenMessage, so the same text from a later run is spoken again.
        if (state.isLoading || message == null) {
            if (state.isLoading) lastSpokenMessage = null
            return
        }
        // A re-emitted state carrying the same message is not spoken twice. For example, a run
        // ends with Done and it is spoken; the same state repeats and is skipped; the next run
        // loads and clears it; that run ends with Done and it is spoken again.
        if (message != lastSpokenMessage) {
            lastSpokenMessage = message
            if (ttsEnabled) ttsManager?.speak(message)
        }
    }

    /** 面板提交的指令：交给运行时执行。 */
    fun submitCommand(text: String) {
        // Blank text is dropped before any coroutine starts.
        if (text.isBlank()) return
        scope.launch {
            // 悬浮助手执行任务需要设备已激活（未激活时 OperationGuard 提示用户）
            if (operationGuard.check(allowAI = true, isActivated = stateManager.state.value.isActivated)) {
                startOverlayTask(app.agentRuntime, text)
            }
        }
    }

    fun stopCurrentTask() {
        scope.launch { app.agentRuntime.stopTask() }
    }

    /** 悬浮球松手：落在关闭区域则关闭悬浮助手，否则保存新位置。 */
    fun onBallDragEnd(x: Int, y: Int, inCloseArea: Boolean) {
        scope.launch {
            // A drop in the close area never saves the position.
            if (inCloseArea) closeFloatingAssistant(this@FloatingAssistantService)
            else preferencesRepository.saveFloatingBallPosition(x, y)
        }
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists doesn't add a second channel, so this is fine
        // on every onCreate. Low importance keeps the notification silent.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.floating_assistant), NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.floating_service_running))
            .setContentText(getString(R.string.floating_notification_content))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_RUN_INSTRUCTION = "ACTION_RUN_INSTRUCTION"
        const val EXTRA_INSTRUCTION_ID = "INSTRUCTION_ID"
        const val EXTRA_IS_PREVIEW = "IS_PREVIEW"
        private const val CHANNEL_ID = "floating_assistant"
        private const val NOTIFICATION_ID = 1001

        /**
         * Shared by every instance of the service, and kept across stop and start within the
         * process.
         */
        private val taskListVisible = MutableStateFlow(false)

        /** 显示或隐藏悬浮任务步骤列表；服务未运行时记下，启动后生效。 */
        fun setTaskListVisible(visible: Boolean) {
            taskListVisible.value = visible
        }

        /** 有悬浮窗权限时以前台服务启动。 */
        fun start(context: Context) {
            // Without overlay permission the call returns and no message is shown. onCreate checks
            // the permission again.
            if (!Settings.canDrawOverlays(context)) return
            context.startForegroundService(Intent(context, FloatingAssistantService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingAssistantService::class.java))
        }
    }
}
