package com.fenmerel.screenpal_android.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.core.voice.VoiceController
import com.fenmerel.screenpal_android.overlay.state.OverlayState
import kotlinx.coroutines.launch

/**
 * 悬浮面板：激活状态、任务状态、指令输入框、语音按钮和发送/停止按钮。
 * 是否显示以 [OverlayState.isPanelVisible] 为准，所以切换后立即可读。
 */
class FloatingPanelManager(private val service: FloatingAssistantService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val padding = (12 * service.resources.displayMetrics.density).toInt()
    private var shown = false
    private var taskRunning = false

    val activationText = TextView(service)
    val statusText = TextView(service).apply { setTextColor(ContextCompat.getColor(service, R.color.black)) }
    val inputField = EditText(service).apply {
        hint = service.getString(R.string.input_hint)
        imeOptions = EditorInfo.IME_ACTION_SEND
        isSingleLine = true
        setOnEditorActionListener { _, _, _ -> submit(); true }
    }
    val micButton = ImageButton(service).apply {
        setImageResource(R.drawable.ic_mic)
        contentDescription = service.getString(R.string.voice_input)
        setOnClickListener { startVoiceRecognition() }
    }
    val sendButton = ImageButton(service).apply {
        setImageResource(R.drawable.ic_send)
        contentDescription = service.getString(R.string.send_task)
        setOnClickListener { if (taskRunning) service.stopCurrentTask() else submit() }
    }
    val panelView = LinearLayout(service).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ContextCompat.getColor(service, R.color.panel_background))
        setPadding(padding, padding, padding, padding)
        addView(activationText)
        addView(statusText)
        addView(LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(inputField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(micButton)
            addView(sendButton)
        })
    }
    private val params = WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.BOTTOM
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    init {
        // 语音识别的听写/识别中/出错状态显示在状态行
        service.scope.launch {
            VoiceController.getInstance(service).inputState.collect { voice ->
                when {
                    voice.isListening -> statusText.text = service.getString(R.string.listening)
                    voice.isProcessing -> statusText.text = service.getString(R.string.recognizing)
                    voice.error != null -> statusText.text = voice.error
                }
            }
        }
    }

    fun isVisible(): Boolean = service.stateManager.state.value.isPanelVisible

    fun show() {
        if (shown) return
        windowManager.addView(panelView, params)
        shown = true
    }

    fun hide() {
        if (!shown) return
        windowManager.removeView(panelView)
        shown = false
    }

    fun remove() = hide()

    fun resetInput() {
        inputField.setText("")
    }

    /** 开始语音识别，识别结果填入输入框并作为指令执行。 */
    fun startVoiceRecognition() {
        VoiceController.getInstance(service).startVoiceInput { text ->
            inputField.setText(text)
            submit()
        }
    }

    fun updateActivationUi(isActivated: Boolean) {
        activationText.text = service.getString(if (isActivated) R.string.activated else R.string.not_activated)
    }

    fun render(state: OverlayState) {
        taskRunning = state.isTaskRunning
        sendButton.setImageResource(if (state.isTaskRunning) R.drawable.ic_stop else R.drawable.ic_send)
        sendButton.contentDescription =
            service.getString(if (state.isTaskRunning) R.string.stop_task else R.string.send_task)
        if (state.statusText != null) statusText.text = state.statusText
    }

    private fun submit() {
        val text = inputField.text.toString().trim()
        if (text.isEmpty()) return
        resetInput()
        service.submitCommand(text)
    }
}
