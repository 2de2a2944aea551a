/*
 * Renders a playback preview of a list of recorded actions: a scaled virtual screen draws markers
 * for every action reached so far, a card describes the current action, and a slider and buttons
 * drive a timer. Private helpers turn the coordinates in each action's params into recorded-screen
 * pixels, treating small values as fractions of the screen size and larger ones as pixels. A
 * LaunchedEffect advances currentTime in 16 ms steps scaled by the chosen speed. It then sets
 * currentActionIndex to the last action whose timestamp is at or before currentTime, and the
 * slider recomputes the index the same way. All playback state lives in RecordingPreviewScreen and
 * flows down into VirtualScreen, CurrentActionInfo and PlaybackControls, with changes coming back
 * only through their callbacks.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.recording.RecordedAction
import com.fenmerel.screenpal_android.ui.component.getActionColor
import com.fenmerel.screenpal_android.ui.component.getActionTypeText
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Log tag used by the path helper; the debug block in the control area passes the same literal
 * directly.
 */
private const val TAG = "RecordingPreview"

/**
 * Resolves the single point of a tap or long press: it prefers numeric "x"/"y", then the first two
 * entries of "element", and returns (0, 0) when neither is usable. Example on a 1080x2400 screen:
 * x=0.5, y=0.25 becomes (540, 600), while x=540, y=600 is returned unchanged.
 */
private fun resolvePreviewPoint(
    params: Map<String, Any>,
    screenWidth: Int,
    screenHeight: Int,
): Pair<Float, Float> {
    // The as? Number cast accepts any numeric type; a missing key or a non-numeric value gives
    // null and moves on to the "element" lookup.
    val x = (params["x"] as? Number)?.toFloat()
    val y = (params["y"] as? Number)?.toFloat()
    if (x != null && y != null) {
        // Heuristic: If both x and y are small (<= 1.5), treat as normalized coordinates
        return if (x <= 1.5f && y <= 1.5f && screenWidth > 0 && screenHeight > 0) {
            // Both values are at most 1.5, so each is scaled by its screen dimension; with a zero
            // or negative screen size the raw values are returned instead.
            x * screenWidth to y * screenHeight
        } else {
            x to y
        }
    }

    // Unlike x/y, "element" entries are always taken as fractions and scaled, with no 1.5 check,
    // and they are ignored when the screen size is not positive.
    val element = params["element"] as? List<*>
    val rx = (element?.getOrNull(0) as? Number)?.toFloat()
    val ry = (element?.getOrNull(1) as? Number)?.toFloat()
    if (rx != null && ry != null && screenWidth > 0 && screenHeight > 0) {
        return rx * screenWidth to ry * screenHeight
    }

    // With no usable coordinates the marker lands on the top-left corner of the virtual screen.
    return 0f to 0f
}

/**
 * Parses one point given either as a map with "x"/"y" or as a list [x, y], applying the same rule
 * that values at most 1.5 are fractions. It returns null for a missing or non-numeric coordinate
 * or any other shape, so callers using mapNotNull simply drop that point.
 */
private fun parsePreviewPoint(
    value: Any?,
    screenWidth: Int,
    screenHeight: Int,
): Pair<Float, Float>? {
    return when (value) {
        is Map<*, *> -> {
            val x = (value["x"] as? Number)?.toFloat()
            val y = (value["y"] as? Number)?.toFloat()
            if (x == null || y == null) {
                null
            } else if (x <= 1.5f && y <= 1.5f && screenWidth > 0 && screenHeight > 0) {
                // Heuristic: Both x and y <= 1.5 indicates normalized coordinates
                x * screenWidth to y * screenHeight
            } else {
                x to y
            }
        }

        is List<*> -> {
            // getOrNull means a list with fewer than two entries yields null instead of throwing;
            // entries after the second are ignored.
            val x = (value.getOrNull(0) as? Number)?.toFloat()
            val y = (value.getOrNull(1) as? Number)?.toFloat()
            if (x == null || y == null) {
                null
            } else if (x <= 1.5f && y <= 1.5f && screenWidth > 0 && screenHeight > 0) {
                x * screenWidth to y * screenHeight
            } else {
                x to y
            }
        }

        else -> null
    }
}

/**
 * Builds the polyline for swipe-style actions. A "path" list is tried first. If that path yields
 * no points, the function falls back to "start"/"end", returning those two points or an empty
 * list.
 */
private fun resolvePreviewPath(
    params: Map<String, Any>,
    screenWidth: Int,
    screenHeight: Int,
): List<Pair<Float, Float>> {
    // This runs on every canvas draw and every description recomposition for swipe actions, so
    // these logs repeat throughout playback.
    android.util.Log.d(
        TAG,
        "resolvePreviewPath: params=$params, screenWidth=$screenWidth, screenHeight=$screenHeight"
    )

    val path = params["path"] as? List<*>
    if (path != null) {
        // Check if first point looks normalized to decide forcing
        val firstPoint = path.firstOrNull()
        val firstPointMap = firstPoint as? Map<*, *>
        val firstPointX = (firstPointMap?.get("x") as? Number)?.toFloat()
        val firstPointY = (firstPointMap?.get("y") as? Number)?.toFloat()
        // The first point alone decides scaling for the whole path, and its threshold is below 2,
        // not the 1.5 used in parsePreviewPoint. Example: a first point (1.8, 0.9) forces every
        // map point to be treated as a fraction, including later ones such as (300, 500).
        val forceNormalized =
            firstPointX != null && firstPointY != null &&
                    firstPointX < 2f && firstPointY < 2f

        if (firstPointMap != null) {
            android.util.Log.d(
                TAG,
                "resolvePreviewPath: firstPoint=$firstPoint, x=$firstPointX, y=$firstPointY"
            )
        }
        if (forceNormalized) {
            android.util.Log.d(TAG, "resolvePreviewPath: forceNormalized=true detected")
        }

        val resolved = path.mapNotNull { value ->
            // If we found that path uses small values, force normalization for all map points in path
            if (forceNormalized && value is Map<*, *>) {
                val px = (value["x"] as? Number)?.toFloat()
                val py = (value["y"] as? Number)?.toFloat()
                // Under forcing, a point is dropped when a coordinate is missing or the screen
                // size is not positive, rather than being kept as raw values.
                if (px != null && py != null && screenWidth > 0 && screenHeight > 0) {
                    val newX = px * screenWidth
                    val newY = py * screenHeight
                    android.util.Log.d(
                        TAG,
                        "resolvePreviewPath (force): ($px, $py) -> ($newX, $newY)"
                    )
                    newX to newY
                } else {
                    null
                }
            } else {
                parsePreviewPoint(value, screenWidth, screenHeight)
            }
        }

        android.util.Log.d(TAG, "resolvePreviewPath: result points count=${resolved.size}")
        // An empty result, for example when every entry fails to parse, falls through to start/end
        // instead of returning an empty path.
        if (resolved.isNotEmpty()) return resolved
    }

    val start = parsePreviewPoint(params["start"], screenWidth, screenHeight)
    val end = parsePreviewPoint(params["end"], screenWidth, screenHeight)
    android.util.Log.d(TAG, "resolvePreviewPath: fallback to start/end: start=$start, end=$end")
    // Both endpoints must parse; a single valid endpoint gives an empty list, and VirtualScreen
    // then draws nothing for the action because it needs two points.
    return if (start != null && end != null) listOf(start, end) else emptyList()
}

/**
 * Reads "points" as a list and parses each entry, dropping invalid ones. It returns an empty list
 * when the key is absent, not a list, empty, or holds no valid point.
 */
private fun resolvePreviewMultiTapPoints(
    params: Map<String, Any>,
    screenWidth: Int,
    screenHeight: Int,
): List<Pair<Float, Float>> {
    val points = params["points"] as? List<*>
    if (!points.isNullOrEmpty()) {
        val resolved = points.mapNotNull { value ->
            parsePreviewPoint(value, screenWidth, screenHeight)
        }
        if (resolved.isNotEmpty()) return resolved
    }

    return emptyList()
}

/**
 * Owns all playback state and passes it down. The index lookup takes the first action with a
 * timestamp greater than the current time and steps back one, so it relies on actions being
 * ordered by timestamp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingPreviewScreen(
    actions: List<RecordedAction>,
    screenWidth: Int,
    screenHeight: Int,
    onClose: () -> Unit,
) {
    var isPlaying by remember { mutableStateOf(false) }
    // -1 means no action has been reached yet; VirtualScreen then draws nothing and the info card
    // is hidden.
    var currentActionIndex by remember { mutableIntStateOf(-1) }
    // Elapsed playback time in milliseconds on the same scale as the action timestamps.
    var currentTime by remember { mutableLongStateOf(0L) }
    var playSpeed by remember { mutableFloatStateOf(1f) }

    // The timeline ends at the last action's timestamp, so it stops as the final action starts;
    // with no actions it is 0 and playback ends on the first check.
    val totalDuration = actions.lastOrNull()?.timestamp ?: 0L

    // 播放逻辑
    LaunchedEffect(isPlaying, playSpeed) {
        // The effect restarts whenever isPlaying or playSpeed changes. A speed change cancels the
        // running loop and starts a new one from the current time, and pausing cancels the
        // coroutine.
        if (isPlaying && currentActionIndex < actions.size) {
            while (isPlaying && currentTime < totalDuration) {
                // ~60 FPS; the speed scales only the time each frame advances
                delay(16)
                // Example: at 1.5x each step adds 24 ms, at 0.5x it adds 8 ms. The final step can
                // overshoot totalDuration by up to one step.
                currentTime += (16 * playSpeed).toLong()

                // 更新当前动作索引
                val nextIndex = actions.indexOfFirst { it.timestamp > currentTime }
                // Example with timestamps [0, 500, 1200]: at 600 the first greater timestamp is at
                // index 2, so the current index is 1. Past 1200 no timestamp is greater, giving 2.
                // Before the first timestamp the index becomes -1.
                currentActionIndex = if (nextIndex == -1) actions.size - 1 else nextIndex - 1
            }

            // 播放完成
            if (currentTime >= totalDuration) {
                // Playback stops itself at the end while leaving currentTime at or past
                // totalDuration, which makes the next play press rewind.
                isPlaying = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("录制预览") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.ArrowBack, "返回")
                    }
                },
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 虚拟手机屏幕
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp)
            ) {
                // Only the index is passed; VirtualScreen redraws all earlier actions from the
                // list on each change.
                VirtualScreen(
                    actions = actions,
                    currentActionIndex = currentActionIndex,
                    screenWidth = screenWidth,
                    screenHeight = screenHeight
                )
            }

            // 当前动作信息
            if (currentActionIndex >= 0 && currentActionIndex < actions.size) {
                // Shown only while the index points at a real action, which also guards the list
                // access.
                CurrentActionInfo(
                    action = actions[currentActionIndex],
                    index = currentActionIndex,
                    screenWidth = screenWidth,
                    screenHeight = screenHeight
                )
            }

            // 播放控制区域
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // Renders nothing; it only logs the raw and resolved first path point of the
                // current swipe on each recomposition.
                if (currentActionIndex >= 0 && currentActionIndex < actions.size) {
                    val action = actions[currentActionIndex]
                    if (action.actionType == "longPressSwipe" || action.actionType == "swipe") {
                        // Debug log
                        val rawParams = action.params
                        val path = rawParams["path"] as? List<*>
                        val firstPoint = path?.firstOrNull()
                        val resolved =
                            resolvePreviewPath(action.params, screenWidth, screenHeight).firstOrNull()
                        Log.d(
                            "RecordingPreview", "Debug UI: " +
                                    "Screen=${screenWidth}x${screenHeight}, " +
                                    "RawPath[0]=$firstPoint, " +
                                    "Resolved[0]=$resolved"
                        )
                    }
                }
                // Elapsed time on the left and total time on the right, both formatted by
                // formatTime.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = formatTime(currentTime),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = formatTime(totalDuration),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // The slider works on a 0–1 fraction of totalDuration. Dragging sets currentTime
                // and recomputes the index with the same rule as the loop, and a running loop
                // continues from the new time. With totalDuration 0 the slider stays at 0 and any
                // drag gives time 0.
                Slider(
                    value = if (totalDuration > 0) currentTime.toFloat() / totalDuration else 0f,
                    onValueChange = { progress ->
                        currentTime = (progress * totalDuration).toLong()
                        val nextIndex = actions.indexOfFirst { it.timestamp > currentTime }
                        currentActionIndex =
                            if (nextIndex == -1) actions.size - 1 else nextIndex - 1
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(8.dp))

                // 播放控制按钮
                PlaybackControls(
                    isPlaying = isPlaying,
                    playSpeed = playSpeed,
                    onPlayPause = {
                        isPlaying = !isPlaying
                        if (currentTime >= totalDuration) {
                            // Pressing play after the end rewinds in the same callback, so when
                            // the effect restarts its currentTime < totalDuration check passes.
                            currentTime = 0L
                            currentActionIndex = -1
                        }
                    },
                    onStop = {
                        isPlaying = false
                        currentTime = 0L
                        currentActionIndex = -1
                    },
                    onSpeedChange = { playSpeed = it }
                )

                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Fits the recorded screen into the available space with its aspect ratio kept, centred, and draws
 * in recorded pixel coordinates multiplied by the same scale. Every action up to the current one
 * is drawn faded, then the current tap, long press or multi-tap is drawn again, stronger, on top.
 */
@Composable
private fun VirtualScreen(
    actions: List<RecordedAction>,
    currentActionIndex: Int,
    screenWidth: Int,
    screenHeight: Int,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
                shape = RoundedCornerShape(12.dp)
            )
    ) {
        val maxWidthPx = constraints.maxWidth
        val maxHeightPx = constraints.maxHeight

        // 计算适合容器的缩放
        val scaleX = maxWidthPx / screenWidth.toFloat()
        val scaleY = maxHeightPx / screenHeight.toFloat()
        val scale = minOf(scaleX, scaleY)

        val scaledWidth = screenWidth * scale
        val scaledHeight = screenHeight * scale

        val density = LocalDensity.current
        // The pixel size is converted to dp through the current density so the Canvas has exactly
        // scaledWidth by scaledHeight pixels to match the scaled coordinates.
        Box(
            modifier = Modifier
                .size(
                    with(density) { scaledWidth.toDp() },
                    with(density) { scaledHeight.toDp() }
                )
                .align(Alignment.Center)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // 绘制所有已执行的动作
                actions.take(currentActionIndex + 1).forEach { action ->
                    when (action.actionType) {
                        "tap" -> {
                            val (x, y) = resolvePreviewPoint(action.params, screenWidth, screenHeight)
                            // Radii and stroke widths are fixed canvas pixels and do not follow
                            // the scale.
                            drawCircle(
                                color = getActionColor(action.actionType).copy(alpha = 0.5f),
                                radius = 20f,
                                center = Offset(x * scale, y * scale)
                            )
                        }

                        "longPress" -> {
                            val (x, y) = resolvePreviewPoint(action.params, screenWidth, screenHeight)
                            drawCircle(
                                color = getActionColor(action.actionType).copy(alpha = 0.5f),
                                radius = 30f,
                                center = Offset(x * scale, y * scale)
                            )
                            // 外圈
                            drawCircle(
                                color = getActionColor(action.actionType).copy(alpha = 0.3f),
                                radius = 40f,
                                center = Offset(x * scale, y * scale),
                                style = Stroke(width = 2f)
                            )
                        }

                        "multiTap" -> {
                            resolvePreviewMultiTapPoints(
                                action.params,
                                screenWidth,
                                screenHeight
                            ).forEach { (x, y) ->
                                drawCircle(
                                    color = getActionColor(action.actionType).copy(alpha = 0.5f),
                                    radius = 18f,
                                    center = Offset(x * scale, y * scale)
                                )
                            }
                        }

                        "swipe", "longPressSwipe" -> {
                            val path = resolvePreviewPath(action.params, screenWidth, screenHeight)

                            // Paths with fewer than two points draw nothing, including the
                            // long-press marker below.
                            if (path.size >= 2) {
                                // 绘制路径线条
                                for (i in 0..path.size - 2) {
                                    val p1 = path[i]
                                    val p2 = path[i + 1]
                                    drawLine(
                                        color = getActionColor(action.actionType).copy(alpha = 0.6f),
                                        start = Offset(p1.first * scale, p1.second * scale),
                                        end = Offset(p2.first * scale, p2.second * scale),
                                        strokeWidth = 8f
                                    )
                                }

                                // 如果是长按滑动，在起点绘制长按标记
                                if (action.actionType == "longPressSwipe") {
                                    // The long-press marker sits on the first path point, where
                                    // the press began.
                                    val start = path.first()
                                    drawCircle(
                                        color = getActionColor(action.actionType).copy(alpha = 0.5f),
                                        radius = 25f,
                                        center = Offset(start.first * scale, start.second * scale)
                                    )
                                    drawCircle(
                                        color = getActionColor(action.actionType).copy(alpha = 0.3f),
                                        radius = 35f,
                                        center = Offset(start.first * scale, start.second * scale),
                                        style = Stroke(width = 2f)
                                    )
                                }
                            }
                        }
                    }
                }

                // 高亮当前动作
                if (currentActionIndex >= 0 && currentActionIndex < actions.size) {
                    // Only tap, longPress and multiTap get a highlight; swipes stay as drawn in
                    // the cumulative pass.
                    val currentAction = actions[currentActionIndex]
                    when (currentAction.actionType) {
                        "tap", "longPress" -> {
                            val (x, y) = resolvePreviewPoint(
                                currentAction.params,
                                screenWidth,
                                screenHeight
                            )
                            drawCircle(
                                color = getActionColor(currentAction.actionType),
                                radius = 25f,
                                center = Offset(x * scale, y * scale)
                            )
                            drawCircle(
                                color = getActionColor(currentAction.actionType).copy(alpha = 0.3f),
                                radius = 35f,
                                center = Offset(x * scale, y * scale),
                                style = Stroke(width = 3f)
                            )
                        }

                        "multiTap" -> {
                            resolvePreviewMultiTapPoints(
                                currentAction.params,
                                screenWidth,
                                screenHeight
                            ).forEach { (x, y) ->
                                drawCircle(
                                    color = getActionColor(currentAction.actionType),
                                    radius = 22f,
                                    center = Offset(x * scale, y * scale)
                                )
                            }
                        }
                    }
                }
            }

        }
    }
}

/**
 * Card for the current action: a badge in the action's colour with its 1-based number, the type
 * label from getActionTypeText, and a one-line summary from formatActionDescription.
 */
@Composable
private fun CurrentActionInfo(
    action: RecordedAction,
    index: Int,
    screenWidth: Int,
    screenHeight: Int,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = getActionColor(action.actionType)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Shows index + 1 so the first action reads as 1.
                    Text(
                        text = "${index + 1}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            Column {
                Text(
                    text = getActionTypeText(action.actionType),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = formatActionDescription(action, screenWidth, screenHeight),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Holds no state: it shows the isPlaying and playSpeed passed in and reports presses only through
 * the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlaybackControls(
    isPlaying: Boolean,
    playSpeed: Float,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onSpeedChange: (Float) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        // 播放控制按钮
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onStop) {
                Icon(Icons.Default.Stop, "停止")
            }

            Spacer(Modifier.width(16.dp))

            FloatingActionButton(
                onClick = onPlayPause,
                containerColor = MaterialTheme.colorScheme.primaryContainer
            ) {
                // Shows pause while playing and play otherwise; the same button toggles in both
                // cases.
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    modifier = Modifier.size(32.dp)
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("播放速度：", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(8.dp))
            // A chip is selected by exact float equality, which matches because playSpeed only
            // ever takes values from this same list, starting at 1f.
            listOf(0.5f, 1f, 1.5f, 2f).forEach { speed ->
                FilterChip(
                    selected = playSpeed == speed,
                    onClick = { onSpeedChange(speed) },
                    label = { Text("${speed}×") }
                )
                // Adds spacing between chips but not after the last one.
                if (speed != 2f) Spacer(Modifier.width(8.dp))
            }
        }
    }
}

/**
 * Rounds to the nearest second and then splits it into minutes and seconds, with no hours field.
 * Examples: 59,600 ms gives "1:00", 9,400 ms gives "0:09", and 3,700,000 ms gives "61:40".
 */
private fun formatTime(ms: Long): String {
    val seconds = (ms / 1000.0).roundToInt()
    val minutes = seconds / 60
    val secs = seconds % 60
    return if (minutes > 0) {
        "%d:%02d".format(minutes, secs)
    } else {
        "0:%02d".format(secs)
    }
}

/**
 * Builds the one-line summary for the info card. Coordinates come from the same resolvers the
 * canvas uses and are truncated to whole recorded-screen pixels.
 */
private fun formatActionDescription(
    action: RecordedAction,
    screenWidth: Int,
    screenHeight: Int,
): String {
    // Types with no branch below show their raw actionType string.
    return when (action.actionType) {
        "tap" -> {
            val (x, y) = resolvePreviewPoint(action.params, screenWidth, screenHeight)
            val px = x.toInt()
            val py = y.toInt()
            "位置: ($px, $py)"
        }

        "longPress" -> {
            val (x, y) = resolvePreviewPoint(action.params, screenWidth, screenHeight)
            val px = x.toInt()
            val py = y.toInt()
            // Duration falls back to 800 ms when it is absent or not numeric; the value is only
            // displayed here.
            val duration = (action.params["duration"] as? Number)?.toLong() ?: 800L
            "位置: ($px, $py) • ${duration}ms"
        }

        "multiTap" -> {
            // The count covers only points that parse, so invalid entries do not add to it.
            val points =
                resolvePreviewMultiTapPoints(action.params, screenWidth, screenHeight)
            "点位: ${points.size} 个"
        }

        "type" -> {
            // A missing or non-string text shows as empty; text longer than 20 characters is cut
            // to its first 20 followed by "...".
            val text = action.params["text"] as? String ?: ""
            "输入: ${if (text.length > 20) text.take(20) + "..." else text}"
        }

        "swipe" -> {
            // A path left empty after the start/end fallback shows the plain label without a point
            // count.
            val path = resolvePreviewPath(action.params, screenWidth, screenHeight)
            if (path.isNotEmpty()) {
                "滑动路径 (${path.size} 个点)"
            } else {
                "滑动"
            }
        }

        "longPressSwipe" -> {
            val path = resolvePreviewPath(action.params, screenWidth, screenHeight)
            // Same 800 ms default as longPress; the point count comes from the resolved path after
            // any fallback.
            val duration = (action.params["duration"] as? Number)?.toLong() ?: 800L
            if (path.isNotEmpty()) {
                "长按滑动 (${duration}ms) • ${path.size} 个点"
            } else {
                "长按滑动"
            }
        }

        else -> action.actionType
    }

}
