/*
 * Owns two overlay windows: the ball and a close target, both non-focusable and placed by top-left
 * pixel offsets. Touches on the ball are read as a tap or a drag, split by the touch slop. A tap
 * toggles the panel. A drag shows the close target and moves the ball with the finger; on release
 * it hides the target and hands the position and the hit test to service.onBallDragEnd. The shown
 * and dragging flags keep a view from being added or removed twice.
 */
package com.fenmerel.screenpal_android.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import com.fenmerel.screenpal_android.R
import kotlin.math.abs

/**
 * 悬浮球：按保存的位置与大小显示；点击切换面板，拖动时底部出现关闭区域，
 * 松手时把位置与是否落在关闭区域交给服务。
 */
class FloatingBubbleManager(private val service: FloatingAssistantService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = service.resources.displayMetrics.density
    /**
     * Changed by updateSize, while the close target's size stays fixed.
     */
    private var sizePx = dp(DEFAULT_SIZE_DP)
    private val closeSizePx = dp(CLOSE_SIZE_DP)

    val ballView: ImageView = ImageView(service).apply {
        setImageResource(R.drawable.logo)
        contentDescription = service.getString(R.string.floating_assistant)
    }
    val closeAreaView: ImageView = ImageView(service).apply {
        setImageResource(R.drawable.logo_remove)
        contentDescription = service.getString(R.string.close)
    }
    /**
     * These params objects are reused and mutated, and updateViewLayout applies the changes.
     */
    private val ballParams = overlayParams(sizePx, sizePx)
    private val closeParams = overlayParams(closeSizePx, closeSizePx)
    private var dragging = false
    private var shown = false

    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        // A second call does nothing, so the listeners and the view are added only once.
        if (shown) return
        ballView.setOnClickListener { service.stateManager.togglePanel() }
        ballView.setOnTouchListener(DragListener())
        windowManager.addView(ballView, ballParams)
        shown = true
    }

    fun remove() {
        // The close view is attached only during a drag, so it is removed only then. removeView on
        // a view that isn't attached throws.
        if (dragging) hideCloseArea()
        if (shown) windowManager.removeView(ballView)
        shown = false
    }

    /** 保存的位置变化时移动悬浮球（拖动中不打断）；从未保存过时停在右侧三分之一高处。 */
    fun setSavedPosition(x: Int?, y: Int?) {
        if (dragging) return
        val metrics = service.resources.displayMetrics
        // With no saved value, x places the ball flush with the right edge. At 1080 px wide, with
        // 56 dp at density 3 giving 168 px, x is 912.
        ballParams.x = x ?: (metrics.widthPixels - sizePx)
        ballParams.y = y ?: (metrics.heightPixels / 3)
        // If the ball is not attached yet, these params are used at the next addView.
        if (shown) windowManager.updateViewLayout(ballView, ballParams)
    }

    fun updateSize(sizeDp: Int) {
        // Only the size changes, so the ball grows rightward and downward from its top-left
        // corner.
        sizePx = dp(sizeDp)
        ballParams.width = sizePx
        ballParams.height = sizePx
        if (shown) windowManager.updateViewLayout(ballView, ballParams)
    }

    /** 悬浮球中心是否落在底部居中的关闭区域内。 */
    private fun isInCloseArea(x: Int, y: Int): Boolean {
        // Uses the ball's centre against the closeParams set by the last showCloseArea, which runs
        // before any drag can end. On a 1080×2400 screen at density 3, the target is 216 px at x
        // 432 and y 2040, so the centre must lie within 432–648 and 2040–2256.
        val centerX = x + sizePx / 2
        val centerY = y + sizePx / 2
        return centerX in closeParams.x..closeParams.x + closeSizePx &&
            centerY in closeParams.y..closeParams.y + closeSizePx
    }

    private fun showCloseArea() {
        val metrics = service.resources.displayMetrics
        // Recomputed on every drag from the current display metrics.
        closeParams.x = (metrics.widthPixels - closeSizePx) / 2
        closeParams.y = metrics.heightPixels - closeSizePx - dp(CLOSE_MARGIN_DP)
        windowManager.addView(closeAreaView, closeParams)
    }

    private fun hideCloseArea() {
        windowManager.removeView(closeAreaView)
    }

    private inner class DragListener : View.OnTouchListener {
        private val touchSlop = ViewConfiguration.get(service).scaledTouchSlop
        private var downRawX = 0f
        private var downRawY = 0f
        private var startX = 0
        private var startY = 0

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the view moves under the finger,
                    // which would shift view-relative coordinates.
                    downRawX = event.rawX
                    downRawY = event.rawY
                    startX = ballParams.x
                    startY = ballParams.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    // A move beyond the slop on either axis starts a drag, and dragging stays true
                    // until UP or CANCEL.
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                        dragging = true
                        showCloseArea()
                    }
                    if (dragging) {
                        // Position is the start plus the total delta, not a sum of small steps, so
                        // rounding doesn't build up.
                        ballParams.x = startX + dx.toInt()
                        ballParams.y = startY + dy.toInt()
                        windowManager.updateViewLayout(ballView, ballParams)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        dragging = false
                        hideCloseArea()
                        service.onBallDragEnd(ballParams.x, ballParams.y, isInCloseArea(ballParams.x, ballParams.y))
                    } else {
                        // Needed because onTouch consumes every event, so the click listener that
                        // toggles the panel would never fire on its own.
                        view.performClick()
                    }
                }
                // A cancelled drag hides the target but reports nothing, so the ball stays where
                // it was dragged and the position is not saved.
                MotionEvent.ACTION_CANCEL -> if (dragging) {
                    dragging = false
                    hideCloseArea()
                }
            }
            // Consuming ACTION_DOWN is what makes the later MOVE and UP events reach this
            // listener.
            return true
        }
    }

    /**
     * FLAG_NOT_FOCUSABLE leaves key input to the app underneath. FLAG_LAYOUT_NO_LIMITS lets the
     * window extend past the screen edges. TOP|START makes x and y offsets from the top-left
     * corner.
     */
    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * Truncates toward zero: 56 dp at density 2.75 gives 154 px.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private companion object {
        const val DEFAULT_SIZE_DP = 56
        const val CLOSE_SIZE_DP = 72
        const val CLOSE_MARGIN_DP = 48
    }
}
