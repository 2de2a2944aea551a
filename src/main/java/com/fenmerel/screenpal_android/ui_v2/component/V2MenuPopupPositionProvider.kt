/*
 * Places a popup below the anchor's left edge, shifted by a fixed pixel offset, and clamps it
 * inside the window. layoutDirection is ignored.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class V2MenuPopupPositionProvider(
    private val offsetPx: IntOffset,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = anchorBounds.left + offsetPx.x
        val y = anchorBounds.bottom + offsetPx.y
        // With a window 1080 wide and a popup 300 wide, maxX is 780, so x = 900 becomes 780. A
        // popup wider than the window gives 0 and is pinned to the left edge.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val maxY = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        val clampedX = x.coerceIn(0, maxX)
        val clampedY = y.coerceIn(0, maxY)
        return IntOffset(clampedX, clampedY)
    }
}
