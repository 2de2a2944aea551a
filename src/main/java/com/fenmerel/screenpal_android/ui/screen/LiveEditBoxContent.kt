/*
 * Lays out the live edit screen as a screenshot preview panel at the top with a draggable rounded
 * sheet stacked over it. The panel's height comes from the image aspect ratio, with width and
 * height swapped for quarter-turn rotations. The sheet's top edge is a splitter offset held in
 * state, which the drag state inside LiveEditScreenContent changes. Selection and point-picking
 * events from the panel are forwarded to the view model, and selection also scrolls the shared
 * list state.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxWithConstraintsScope.LiveEditBoxContent(
    state: RecordingEditState,
    rotationDegrees: Int,
    viewModel: RecordingEditViewModel,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    onDisplayRectInWindow: (Rect?) -> Unit,
    hasScreenshot: Boolean,
    timelineZoomScale: Float,
    onTimelineZoomScaleChange: (Float) -> Unit,
    onInsertRequested: (action: String, belowCurrent: Boolean) -> Unit,
    intervalScaleFactor: Float,
    onIntervalScaleFactorChange: (Float) -> Unit,
) {
    val density = LocalDensity.current
    // Uses the state's dimensions when both are positive, and otherwise reads the size from the
    // screenshot file; the result stays null if there is neither. It is only recomputed when the
    // path or a dimension changes.
    val imageSize = remember(state.screenshotPath, state.screenWidth, state.screenHeight) {
        if (state.screenWidth > 0 && state.screenHeight > 0) {
            state.screenWidth to state.screenHeight
        } else {
            state.screenshotPath?.let { getImageSize(it) }
        }
    }

    // Brings any rotation into 0..359, so -90 becomes ((-90 % 360) + 360) % 360 = 270.
    val rotationNormalized = ((rotationDegrees % 360) + 360) % 360
    // A fallback of 1 keeps the aspect division below from dividing by zero and gives a square
    // ratio when the size is unknown.
    val srcW = imageSize?.first ?: 1
    val srcH = imageSize?.second ?: 1
    val portraitMode = rotationNormalized == 90 || rotationNormalized == 270
    val aspectPortraitWidth = if (portraitMode) srcH else srcW
    val aspectPortraitHeight = if (portraitMode) srcW else srcH

    val containerWidthPx = with(density) { maxWidth.toPx() }
    val containerHeightPx = with(density) { maxHeight.toPx() }
    // Fit the panel to the image aspect ratio; tall images are capped at half the container height.
    val panelHeightPx = containerHeightPx.let { height ->
        val fitHeight = containerWidthPx * (aspectPortraitHeight.toFloat() / aspectPortraitWidth.toFloat())
        // With a 1000x2000 px container, a 1080x2400 image fits at about 2222 px and is capped to
        // 1000, while a 2400x1080 image fits at 450 against a 2000 cap.
        val maxHeight = if (aspectPortraitHeight >= aspectPortraitWidth) height * 0.5f else height
        minOf(fitHeight, maxHeight)
    }
    val dynamicPanelHeight = with(density) { panelHeightPx.toDp() }

    // The splitter starts at mid-height, and because the state is keyed on container height, a
    // resize resets it.
    val splitterTopPx = remember(containerHeightPx) { mutableFloatStateOf(containerHeightPx * 0.5f) }
    val surfaceHeight = with(density) {
        val surfaceHeightPx = (containerHeightPx - splitterTopPx.floatValue).coerceAtLeast(0f)
        surfaceHeightPx.toDp()
    }
    val surfaceOffsetY = with(density) { splitterTopPx.floatValue.toDp() }
    // Each drag moves the sheet's top within 0 to half the container, so the sheet can cover
    // everything but never sits lower than the midpoint.
    val splitterDragState = rememberDraggableState { delta ->
        splitterTopPx.floatValue =
            (splitterTopPx.floatValue + delta).coerceIn(0f, containerHeightPx * 0.5f)
    }

    // Box draws later children on top, so the sheet overlaps the panel wherever the panel is
    // taller than the splitter offset.
    Box(modifier = Modifier.fillMaxSize()) {
        LiveEditPanel(
            screenshotPath = state.screenshotPath,
            screenWidth = state.screenWidth,
            screenHeight = state.screenHeight,
            actions = state.actions,
            selectedActionId = state.focusedActionId,
            selectedPointIndex = state.focusedPointIndex,
            onSelectAction = { id, cluster ->
                val targetIdx = viewModel.expandSingleAction(id)
                if (targetIdx >= 0) coroutineScope.launch { listState.animateToTargetIndex(targetIdx) }
                viewModel.selectSingleAction(id, cluster)
            },
            onLongPressPickPoint = { id, idx, x, y -> viewModel.updateActionCoordinate(id, x, y, idx) },
            rotationDegrees = rotationDegrees,
            onDisplayRectInWindow = onDisplayRectInWindow,
            modifier = Modifier
                .fillMaxWidth()
                .height(dynamicPanelHeight),
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = surfaceOffsetY)
                .height(surfaceHeight),
            shape = RoundedCornerShape(18.dp, 18.dp),
            tonalElevation = 2.dp,
            shadowElevation = 6.dp,
        ) {
            // The call returns a composable lambda that the trailing parentheses invoke right
            // away.
            LiveEditScreenContent(
                sheetDragState = splitterDragState,
                hasScreenshot = hasScreenshot,
                state = state,
                timelineZoomScale = timelineZoomScale,
                onTimelineZoomScaleChange = onTimelineZoomScaleChange,
                viewModel = viewModel,
                coroutineScope = coroutineScope,
                listState = listState,
                onInsertRequested = onInsertRequested,
                intervalScaleFactor = intervalScaleFactor,
                onIntervalScaleFactorChange = onIntervalScaleFactorChange,
            )()
        }
    }
}
