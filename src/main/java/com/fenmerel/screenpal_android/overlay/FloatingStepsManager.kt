package com.fenmerel.screenpal_android.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.core.agent.AgentUiState

/**
 * 悬浮步骤列表：显示当前任务已执行的步骤，任务进行中（或被要求显示任务列表时）浮在屏幕上方。
 */
class FloatingStepsManager(private val service: FloatingAssistantService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val padding = (8 * service.resources.displayMetrics.density).toInt()
    var steps: List<String> = emptyList()
        private set
    private var taskRunning = false
    private var taskListVisible = false
    private var shown = false

    private val titleView = TextView(service).apply {
        text = service.getString(R.string.execution_steps)
        setTextColor(ContextCompat.getColor(service, R.color.floating_step_title))
    }
    val listView = LinearLayout(service).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ContextCompat.getColor(service, R.color.floating_step_start),
                ContextCompat.getColor(service, R.color.floating_step_end),
            ),
        ).apply { setStroke(2, ContextCompat.getColor(service, R.color.floating_step_stroke)) }
    }
    private val params = WindowManager.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.END }

    fun updateUiFromState(state: AgentUiState) {
        taskRunning = state.isLoading || state.isReplayPlaying
        steps = state.steps
        refresh()
    }

    fun setTaskListVisible(visible: Boolean) {
        taskListVisible = visible
        refresh()
    }

    fun remove() {
        if (shown) windowManager.removeView(listView)
        shown = false
    }

    private fun refresh() {
        listView.removeAllViews()
        listView.addView(titleView)
        steps.forEachIndexed { index, step ->
            listView.addView(TextView(service).apply {
                text = "${index + 1}. $step"
                setTextColor(ContextCompat.getColor(service, R.color.floating_step_text))
            })
        }
        val visible = steps.isNotEmpty() && (taskRunning || taskListVisible)
        if (visible && !shown) windowManager.addView(listView, params)
        if (!visible && shown) windowManager.removeView(listView)
        shown = visible
    }
}
