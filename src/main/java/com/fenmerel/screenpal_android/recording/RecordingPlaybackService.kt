package com.fenmerel.screenpal_android.recording

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.core.agent.runner.RunnerState
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 回放服务：显示悬浮回放控制条（开始回放、停止、当前步骤），
 * 用 [InstructionRunner] 经无障碍服务按顺序执行已保存的指令集，结束后自行退出。
 */
class RecordingPlaybackService : Service() {

    private lateinit var windowManager: WindowManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val runner by lazy { InstructionRunner(this) }

    /** 悬浮回放控制条 */
    internal var controlView: View? = null
    private var instructionSet: InstructionSetEntity? = null
    private var stepCount = 0
    private var playbackJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.recording_service_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.playback))
                .setSmallIcon(R.drawable.recording_handle_icon)
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(EXTRA_INSTRUCTION_SET_ID)
        if (id == null || playbackJob?.isActive == true) return START_NOT_STICKY
        if (controlView == null) showControl()
        scope.launch {
            val app = application as ScreenPalApplication
            val set = app.instructionRepository.getInstructionSetById(id)
            if (set == null) {
                stopSelf()
                return@launch
            }
            instructionSet = set
            stepCount = app.instructionRepository.getStepsForInstructionSet(id).size
            controlView?.findViewById<TextView>(R.id.tvReadyTitle)?.text = set.title
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runner.stop()
        controlView?.let { windowManager.removeView(it) }
        controlView = null
        scope.cancel()
        super.onDestroy()
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    private fun showControl() {
        val view = LayoutInflater.from(this).inflate(R.layout.floating_playback_control, null)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            y = 200
        }
        view.requireViewById<Button>(R.id.btnStartPlayback).setOnClickListener { startPlayback() }
        view.requireViewById<Button>(R.id.btnCancelReady).setOnClickListener { stopSelf() }
        view.requireViewById<Button>(R.id.btnStopPlayback).setOnClickListener { runner.stop() }
        // 把手：拖动移动控制条
        var startX = 0f
        var startY = 0f
        var originX = 0
        var originY = 0
        view.requireViewById<View>(R.id.playbackHandle).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX; startY = event.rawY
                    originX = params.x; originY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = originX + (event.rawX - startX).toInt()
                    params.y = originY + (event.rawY - startY).toInt()
                    windowManager.updateViewLayout(view, params)
                }
            }
            true
        }
        windowManager.addView(view, params)
        controlView = view
    }

    private fun startPlayback() {
        val set = instructionSet ?: return
        if (ScreenPalAccessibilityService.instance == null) {
            Toast.makeText(this, R.string.please_enable_accessibility_to_run, Toast.LENGTH_SHORT).show()
            return
        }
        val view = controlView ?: return
        view.requireViewById<View>(R.id.layoutReady).visibility = View.GONE
        view.requireViewById<View>(R.id.layoutPlaying).visibility = View.VISIBLE
        val title = view.requireViewById<TextView>(R.id.tvPlayingTitle)
        // 录制尺寸来自 deviceInfo（"宽x高"），未知时按当前屏幕原样执行
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        val recorded = set.deviceInfo.split("x").mapNotNull { it.trim().toIntOrNull() }
        val recordedWidth = recorded.getOrNull(0) ?: metrics.widthPixels
        val recordedHeight = recorded.getOrNull(1) ?: metrics.heightPixels
        val progressJob = scope.launch {
            runner.currentStepIndex.collect { index ->
                if (index >= 0) title.text = getString(R.string.replaying_step_format, index + 1, stepCount)
            }
        }
        playbackJob = scope.launch {
            runner.run(set.id, metrics.widthPixels, metrics.heightPixels, recordedWidth, recordedHeight, 0)
            progressJob.cancel()
            val message = when (runner.state.value) {
                RunnerState.COMPLETED -> R.string.task_replay_completed
                RunnerState.STOPPED -> R.string.execution_stopped
                else -> R.string.recording_playback_failed
            }
            Toast.makeText(this@RecordingPlaybackService, message, Toast.LENGTH_SHORT).show()
            stopSelf()
        }
    }

    companion object {
        private const val CHANNEL_ID = "recording_service"
        private const val NOTIFICATION_ID = 3102
        const val EXTRA_INSTRUCTION_SET_ID = "instruction_set_id"

        fun start(context: Context, instructionSetId: String) {
            context.startForegroundService(
                Intent(context, RecordingPlaybackService::class.java).putExtra(EXTRA_INSTRUCTION_SET_ID, instructionSetId)
            )
        }
    }
}
