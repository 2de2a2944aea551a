/*
 * Runs a drag gesture that grabs a selected point on pointer-down, tracks its position in
 * unrotated screen coordinates while the finger moves, and reports the final position once on
 * release. The caller shares state through two MutableState holders: draggingPoint marks which
 * point is held and draggingScreenOffset holds its live screen position. Both are set together at
 * start and cleared together on end or cancel, so the caller can draw the moving point from them.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

// Lets the user grab the nearest selected point within the hit radius and drag it across the display area.
internal suspend fun PointerInputScope.detectLiveEditPointDrag(
    selectedDisplayPoints: List<DisplayPoint>,
    hitRadiusPx: Float,
    haptic: HapticFeedback,
    draggingPoint: MutableState<DisplayPoint?>,
    draggingScreenOffset: MutableState<Offset?>,
    onPointDragged: (String, Int, Int, Int) -> Unit,
    displayRect: Rect,
    displayScreenWidth: Int,
    displayScreenHeight: Int,
    effectiveScreenWidth: Int,
    effectiveScreenHeight: Int,
    rotationNormalized: Int,
) {
    // Only the nearest point is tested against the radius. Squared distances are compared, so no
    // square root is needed, and an empty list gives a null hit, leaving nothing grabbed.
    this.detectDragGestures(
        onDragStart = { offset ->
            val hit =
                selectedDisplayPoints.minByOrNull { dp ->
                    val dx = offset.x - dp.displayX
                    val dy = offset.y - dp.displayY
                    dx * dx + dy * dy
                }
            if (hit != null) {
                val dx = offset.x - hit.displayX
                val dy = offset.y - hit.displayY
                // Example: with hitRadiusPx 40, a touch 30 px right and 30 px below a point gives
                // 1800 against 1600, so nothing is grabbed; draggingPoint stays null and the later
                // drag callbacks then do nothing.
                if (dx * dx + dy * dy <= hitRadiusPx * hitRadiusPx) {
                    Log.d(
                        "LiveEditPanel",
                        "drag start: actionId=${hit.actionId}, idx=${hit.pointIndex}, screen=(${hit.screenX},${hit.screenY}), display=(${hit.displayX},${hit.displayY})",
                    )
                    draggingPoint.value = hit
                    // The offset starts at the point's stored screen position, so a drag that ends
                    // without any move reports the original coordinates.
                    draggingScreenOffset.value = Offset(hit.screenX, hit.screenY)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            }
        },
        onDragEnd = {
            val dp = draggingPoint.value
            val finalOffset = draggingScreenOffset.value
            if (dp != null && finalOffset != null) {
                Log.d(
                    "LiveEditPanel",
                    "drag end: actionId=${dp.actionId}, idx=${dp.pointIndex}, screen=(${finalOffset.x},${finalOffset.y})",
                )
                // Positions are truncated to Int. This fires only when a point was grabbed, with
                // action id, point index, x and y in that order.
                onPointDragged(dp.actionId, dp.pointIndex, finalOffset.x.toInt(), finalOffset.y.toInt())
            }
            draggingPoint.value = null
            draggingScreenOffset.value = null
        },
        onDragCancel = {
            draggingPoint.value = null
            draggingScreenOffset.value = null
        },
        onDrag = { change, _ ->
            val dp = draggingPoint.value
            if (dp != null) {
                // Map the pointer position inside the display rect back to unrotated screen coordinates.
                val clampedX = change.position.x.coerceIn(displayRect.left, displayRect.right)
                // Clamping to the display rect keeps both ratios within 0..1 when the finger
                // leaves the image.
                val clampedY = change.position.y.coerceIn(displayRect.top, displayRect.bottom)
                // Example: rect left 100, width 200 and pointer x 150 give ratioX 0.25, which
                // scales displayScreenWidth before rotatePointFromDisplay gets the effective size
                // and rotation.
                val ratioX = (clampedX - displayRect.left) / displayRect.width
                val ratioY = (clampedY - displayRect.top) / displayRect.height
                val reverseRotatedPoint =
                    rotatePointFromDisplay(
                        ratioX * displayScreenWidth,
                        ratioY * displayScreenHeight,
                        effectiveScreenWidth.toFloat(),
                        effectiveScreenHeight.toFloat(),
                        rotationNormalized,
                    )
                // The result is clamped again to the effective screen bounds, so the stored point
                // stays within 0..width and 0..height.
                draggingScreenOffset.value =
                    Offset(
                        x = reverseRotatedPoint.first.coerceIn(0f, effectiveScreenWidth.toFloat()),
                        y = reverseRotatedPoint.second.coerceIn(0f, effectiveScreenHeight.toFloat()),
                    )
                // Consuming the change keeps other pointer handlers from acting on this move.
                // Moves are consumed only while a point is held.
                change.consume()
            }
        },
    )
}
