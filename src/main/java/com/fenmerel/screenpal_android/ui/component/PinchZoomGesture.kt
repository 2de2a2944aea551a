package com.fenmerel.screenpal_android.ui.component

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectPinchZoom(
    minZoom: Float,
    setZoomScale: (Float) -> Unit,
    zoomScaleState: State<Float>,
    maxZoomState: State<Float>,
    lastZoomUpdateMs: MutableState<Long>
) {
    // requireUnconsumed = false lets the pinch start even when another handler has already
    // consumed the first down.
    awaitFirstDown(requireUnconsumed = false)
    // Zoom builds up from the current scale, so skipped throttled writes never lose part of the
    // product.
    var zoom = zoomScaleState.value
    do {
        val event = awaitPointerEvent()
        val pointerCount = event.changes.size

        // 두 손가락 이상일 때 핀치 줌
        if (pointerCount >= 2) {
            val zoomChange = event.calculateZoom()
            if (zoomChange != 1f) {
                // Each step is clamped, e.g. 2.0 × 1.5 = 3.0 becomes 2.5 when the max is 2.5.
                zoom = (zoom * zoomChange).coerceIn(minZoom, maxZoomState.value)
                val now = SystemClock.elapsedRealtime()
                // 16ms 간격으로 줌 갱신 제한
                if (now - lastZoomUpdateMs.value > 16L) {
                    setZoomScale(zoom)
                    lastZoomUpdateMs.value = now
                }
                // Changes are consumed only when the zoom moved, so one-finger drags still reach
                // other handlers.
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
    // The last steps may have come within 16 ms of a write, so the final zoom is written once more.
    setZoomScale(zoom)
}
