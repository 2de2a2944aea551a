/*
 * Links the app to the accessibility framework. When the system connects the service, the
 * companion's instance and runningState expose it to other code; unbind and destroy clear both.
 * Every incoming event goes to RecordingService, and window-state changes also update currentApp.
 * dumpCurrentUiTree gives a text outline of the active window. click, swipe and swipePath all go
 * through one gesture helper that suspends for the gesture's length, while inputText, back, home
 * and launchApp report success as a Boolean.
 */
package com.fenmerel.screenpal_android.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.fenmerel.screenpal_android.recording.RecordingService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 无障碍服务：记录前台应用，导出当前界面树，并执行点击、滑动、输入和全局操作。
 * 连接后通过 [instance] 供执行器与指令回放使用。
 */
class ScreenPalAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "ScreenPalA11y"

        /** 已连接的服务实例；未开启或已断开时为 null。 */
        @Volatile
        var instance: ScreenPalAccessibilityService? = null
            /**
             * Only the service assigns this, in onServiceConnected and in the teardown callbacks.
             */
            private set

        private val _runningState = MutableStateFlow(false)

        /** 服务是否已连接：连接时为 true，销毁或解绑后为 false。 */
        val runningState: StateFlow<Boolean> = _runningState.asStateFlow()
    }

    /**
     * Per-instance state, unlike the companion flags, so a reconnected service starts again from
     * null.
     */
    private val _currentApp = MutableStateFlow<String?>(null)

    /** 前台应用包名，来自窗口状态变化事件。 */
    val currentApp: StateFlow<String?> = _currentApp.asStateFlow()

    override fun onServiceConnected() {
        super.onServiceConnected()
        // The instance is set before the flag turns true, so code that reacts to true finds it
        // already assigned.
        instance = this
        _runningState.value = true
        Log.d(TAG, "service connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // The recorder gets every non-null event, whatever its type, before the foreground-app
        // check.
        RecordingService.onAccessibilityEvent(event)
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A window change without a package name keeps the previous value.
            event.packageName?.toString()?.let { _currentApp.value = it }
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        // The identity check stops an older instance's teardown from clearing a newer connected
        // one. Both onUnbind and onDestroy run this, and a second pass changes nothing.
        if (instance === this) instance = null
        _runningState.value = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        _runningState.value = false
        super.onDestroy()
    }

    /**
     * 导出当前窗口的界面树：每个节点一行，缩进表示层级，含文本、描述、可点击与屏幕坐标。
     */
    fun dumpCurrentUiTree(): String {
        // With no active window root the result is an empty string, not an error.
        val root = rootInActiveWindow ?: return ""
        val sb = StringBuilder()
        appendNode(root, 0, sb)
        val tree = sb.toString()
        Log.d(TAG, "UI tree:\n$tree")
        return tree
    }

    private fun appendNode(node: AccessibilityNodeInfo, depth: Int, sb: StringBuilder) {
        val bounds = android.graphics.Rect().also { node.getBoundsInScreen(it) }
        // Writes two spaces per level and then the class's simple name, or "View" when it has
        // none. For example, a depth-2 "android.widget.Button" with text OK becomes `    Button
        // text="OK" clickable bounds=[0,100][200,180]`.
        sb.append("  ".repeat(depth))
            .append(node.className?.toString()?.substringAfterLast('.') ?: "View")
        node.text?.let { sb.append(" text=\"").append(it).append('"') }
        node.contentDescription?.let { sb.append(" desc=\"").append(it).append('"') }
        node.viewIdResourceName?.let { sb.append(" id=").append(it) }
        if (node.isClickable) sb.append(" clickable")
        if (node.isEditable) sb.append(" editable")
        sb.append(" bounds=[").append(bounds.left).append(',').append(bounds.top).append("][")
            .append(bounds.right).append(',').append(bounds.bottom).append("]\n")
        for (i in 0 until node.childCount) {
            // Children are visited depth-first in index order, and null children are skipped.
            node.getChild(i)?.let { appendNode(it, depth + 1, sb) }
        }
    }

    /** 在 (x, y) 处点击；[durationMs] 较长时即为长按。 */
    suspend fun click(x: Float, y: Float, durationMs: Long = 50L): Boolean {
        // This is a single-point stroke, so the duration alone separates a tap from a long press.
        val path = Path().apply { moveTo(x, y) }
        return gesture(path, durationMs)
    }

    /** 从 (x1, y1) 滑动到 (x2, y2)。 */
    suspend fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long = 300L): Boolean =
        swipePath(listOf(PointF(x1, y1), PointF(x2, y2)), durationMs)

    /** 沿折线 [points] 滑动（至少一个点）。 */
    suspend fun swipePath(points: List<PointF>, durationMs: Long = 300L): Boolean {
        // With only one point the path has no line segments and acts as a press at that point.
        if (points.isEmpty()) return false
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        return gesture(path, durationMs)
    }

    /** 派发手势后等待其时长走完；派发被拒时返回 false。 */
    private suspend fun gesture(path: Path, durationMs: Long): Boolean {
        // StrokeDescription rejects non-positive durations, so 0 is raised to 1ms here.
        val description = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs.coerceAtLeast(1L)))
            .build()
        // No callback is passed, so completion and cancellation are never observed. The wait below
        // only estimates when the gesture ends.
        val dispatched = dispatchGesture(description, null, null)
        // Waits for the requested duration plus 50ms, so a 300ms swipe suspends for about 350ms.
        // The wait uses the raw durationMs, so a duration of 0 waits 50ms.
        if (dispatched) delay(durationMs + 50L)
        return dispatched
    }

    /** 向当前获得输入焦点的输入框写入文本。 */
    fun inputText(text: String): Boolean {
        // Returns false when there is no window root or no node has input focus. ACTION_SET_TEXT
        // replaces the field's content rather than appending to it.
        val target = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        return target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    fun back(): Boolean = performGlobalAction(GLOBAL_ACTION_BACK)

    fun home(): Boolean = performGlobalAction(GLOBAL_ACTION_HOME)

    /** 以启动器入口打开应用；找不到入口时返回 false。 */
    fun launchApp(packageName: String): Boolean {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // Starting an activity from a service context requires NEW_TASK.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        return true
    }
}
