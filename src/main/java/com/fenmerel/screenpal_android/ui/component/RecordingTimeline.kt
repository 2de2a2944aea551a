/*
 * Draws a recording timeline on a Canvas that scrolls sideways and zooms with a pinch.
 * Milliseconds map linearly onto the canvas width, which is the visible width times the zoom.
 * Shaded bands mark the delay before the actions and the delay after them, tick marks are spaced
 * by density, and each action gets a dot that grows when it is focused. Taps focus the nearest
 * action within 16dp through onActionFocused. Pinch zoom reports through onZoomChanged, and the
 * caller must pass the new zoomScale back in. The header shows the total duration in seconds, and
 * it is editable through TimelineDurationControlContent only when onTotalDurationUpdated is given.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.recording.EditableAction
import kotlin.math.abs
import kotlin.math.max

/**
 * This is the upper bound on zoom. The effective limit computed below is also capped by the total
 * duration in seconds.
 */
private const val MAX_ZOOM = 20f
/**
 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000. This is the default upper bound for
 * an edited total duration.
 */
private const val MAX_TOTAL_DURATION_MS = 30 * 60 * 1000L

/** 刻度方案，从密到疏；选第一个小刻度间距不小于 8dp 的 */
private val tickConfigs = listOf(
    TickConfig(100, 500, 5),
    TickConfig(200, 1000, 5),
    TickConfig(500, 2000, 4),
    TickConfig(1000, 5000, 5),
    TickConfig(2000, 10000, 5),
    TickConfig(5000, 30000, 6),
    TickConfig(10000, 60000, 6),
    TickConfig(30000, 300000, 10),
)

/**
 * Yields one tick per minor interval, from 0 up to the last multiple that fits in rangeMs. For
 * example, rangeMs 2300 with the 500/2000/4 config gives ticks at 0, 500, 1000, 1500 and 2000.
 */
private fun buildTicks(rangeMs: Long, config: TickConfig): List<Tick> =
    (0..rangeMs / config.minorInterval).map { i ->
        val time = i * config.minorInterval
        // Major ticks are chosen by index, every majorMultiple-th tick. In every listed config the
        // middle number equals the first times the third, so these ticks match that spacing.
        val major = i % config.majorMultiple == 0L
        // A trailing ".0" is dropped, so 2000 ms reads 2s and 2500 ms reads 2.5s. Minor ticks get
        // no label.
        Tick(time, major, if (major) "${time / 1000.0}".removeSuffix(".0") + "s" else null)
    }

/**
 * 录制时间轴：刻度、开始前与结束后的空白段、各操作的位置（点击可聚焦），双指缩放，
 * 以及以秒为单位的总时长输入（不短于 [minActionDuration]）。
 */
@Composable
fun RecordingTimeline(
    actions: List<EditableAction>,
    totalDuration: Long,
    baseDuration: Long,
    startDelay: Long,
    endDelay: Long,
    firstActionTime: Long,
    globalTimeOffset: Long = 0L,
    minActionDuration: Long,
    zoomScale: Float,
    onZoomChanged: (Float) -> Unit,
    focusedActionId: String?,
    onActionFocused: (String) -> Unit,
    onTotalDurationUpdated: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // These updated-state holders let the pointerInput(Unit) gesture loop, which is never
    // restarted, read the latest zoom, limit and callback.
    val zoomScaleState = rememberUpdatedState(zoomScale)
    // The zoom limit is the total duration in seconds, clamped to 1..20. For example, 8000 ms
    // allows up to 8x, and 45000 ms or more allows 20x.
    val maxZoomState = rememberUpdatedState((totalDuration / 1000f).coerceIn(1f, MAX_ZOOM))
    val setZoomScale = rememberUpdatedState(onZoomChanged)
    // Starts at 0 and survives across gestures because it is handed to detectPinchZoom on every
    // gesture.
    val lastZoomUpdateMs = remember { mutableStateOf(0L) }
    val textMeasurer = rememberTextMeasurer()
    val colors = MaterialTheme.colorScheme
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = colors.onSurfaceVariant)
    // The scale range is the larger of totalDuration and minActionDuration, and never below 1 ms.
    // That keeps xOf and the tap test from dividing by zero.
    val rangeMs = max(max(totalDuration, minActionDuration), 1L)

    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("总时长", style = MaterialTheme.typography.labelMedium)
            if (onTotalDurationUpdated != null) {
                val minDurationState = rememberUpdatedState(minActionDuration)
                // The input allows at most 30 minutes, unless minActionDuration is longer, in
                // which case that becomes the maximum. So the maximum never falls below the
                // minimum.
                val maxDurationState = rememberUpdatedState(max(minActionDuration, MAX_TOTAL_DURATION_MS))
                // Keyed on totalDuration, so when the parent changes the duration the text resets
                // to it with one decimal; for example, 12340 ms shows 12.3. The decimal separator
                // follows the default locale.
                val inputText = remember(totalDuration) { mutableStateOf("%.1f".format(totalDuration / 1000f)) }
                TimelineDurationControlContent(minDurationState, maxDurationState, onTotalDurationUpdated, inputText)
            } else {
                // Without an update callback the duration is shown read-only.
                Text(" %.1fs".format(totalDuration / 1000f), style = MaterialTheme.typography.labelMedium)
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Zoom below 1 is treated as 1, so the canvas is never narrower than the screen. For
            // example, 360dp at 2.5x gives a 900dp wide canvas that scrolls horizontally.
            val contentWidth = maxWidth * zoomScale.coerceAtLeast(1f)
            Canvas(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .width(contentWidth)
                    .height(56.dp)
                    .pointerInput(Unit) {
                        // Each gesture runs detectPinchZoom starting from factor 1f. The Unit key
                        // keeps this coroutine for the composable's whole lifetime, which is why
                        // it reads values through the state holders.
                        awaitEachGesture {
                            detectPinchZoom(1f, { setZoomScale.value(it) }, zoomScaleState, maxZoomState, lastZoomUpdateMs)
                        }
                    }
                    .pointerInput(actions, rangeMs, globalTimeOffset) {
                        detectTapGestures { offset ->
                            // 点中最近的操作（16dp 以内）
                            val hit = actions.minByOrNull {
                                // The pixel distance between the tap and the action's x position
                                // uses the same scaling as xOf.
                                abs((it.action.timestamp + globalTimeOffset) * size.width.toFloat() / rangeMs - offset.x)
                            }
                            // hit is null only when there are no actions. A nearest action more
                            // than 16dp away is ignored.
                            if (hit != null &&
                                abs((hit.action.timestamp + globalTimeOffset) * size.width.toFloat() / rangeMs - offset.x) <= 16.dp.toPx()
                            ) {
                                onActionFocused(hit.id)
                            }
                        }
                    }
            ) {
                // Linear mapping from milliseconds to pixels, with globalTimeOffset added to every
                // time passed in. For example, at width 1000px, range 10000 ms and offset 0, time
                // 2500 lands at 250px.
                fun xOf(time: Long) = (time + globalTimeOffset) * size.width / rangeMs
                val trackY = size.height * 0.6f
                // 开始前与结束后的空白段
                drawRect(colors.surfaceVariant, Offset(0f, trackY - 6.dp.toPx()), Size(xOf(startDelay), 12.dp.toPx()))
                // The end band starts at the first action time plus baseDuration and spans
                // endDelay. Its width is clamped at zero, so a negative endDelay draws nothing.
                val actionsEnd = firstActionTime + baseDuration
                drawRect(
                    colors.surfaceVariant,
                    Offset(xOf(actionsEnd), trackY - 6.dp.toPx()),
                    Size((xOf(actionsEnd + endDelay) - xOf(actionsEnd)).coerceAtLeast(0f), 12.dp.toPx())
                )
                drawLine(colors.outline, Offset(0f, trackY), Offset(size.width, trackY), 2f)
                // 刻度
                val config = tickConfigs.firstOrNull { it.minorInterval * size.width / rangeMs >= 8.dp.toPx() } ?: tickConfigs.last()
                buildTicks(rangeMs, config).forEach { tick ->
                    val x = xOf(tick.timeMs)
                    val height = if (tick.isMajor) 10.dp.toPx() else 5.dp.toPx()
                    drawLine(colors.outline, Offset(x, trackY - height), Offset(x, trackY), 1f)
                    // Labels within 16dp of the right edge are skipped so their text is not cut
                    // off. The rest are drawn at the top, 2px right of their tick.
                    tick.label?.let { label ->
                        if (x < size.width - 16.dp.toPx()) drawText(textMeasurer, label, Offset(x + 2f, 0f), labelStyle)
                    }
                }
                // 操作
                actions.forEach { action ->
                    val center = Offset(xOf(action.action.timestamp), trackY)
                    // The dot colour depends only on the action type.
                    val color = getActionColor(action.action.actionType)
                    // The focused action gets an 8dp dot plus a translucent 12dp ring. Every other
                    // action gets a 5dp dot.
                    if (action.id == focusedActionId) {
                        drawCircle(color, 8.dp.toPx(), center)
                        drawCircle(color.copy(alpha = 0.4f), 12.dp.toPx(), center, style = Stroke(2.dp.toPx()))
                    } else {
                        drawCircle(color, 5.dp.toPx(), center)
                    }
                }
            }
        }
    }
}
