/*
 * Supports live edit, where recorded actions are shown over a chosen screenshot and their
 * coordinates are adjusted by touch. Points go from each action's params through liveEditPoints
 * and rotatePointToDisplay into a letterboxed display rectangle on the canvas. Touches go back
 * through rotatePointFromDisplay into recorded screen coordinates before they reach the callbacks.
 * mapRecordedActionToScreen runs the same inverse mapping on touches recorded on the device. It
 * uses the window-coordinate rectangle that LiveEditPanel reports, plus the window's screen
 * offset. LiveEditScreen owns the picker and copies picked images into app storage before storing
 * their path.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordedAction
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.component.getActionColor
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** 截图文件的像素尺寸；读不出时为 null */
internal fun getImageSize(path: String): Pair<Int, Int>? {
    // Bounds-only decoding reads just the header and fills outWidth and outHeight without
    // allocating pixels; decodeFile returns no bitmap in this mode, so its result is ignored.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    // A missing or undecodable file leaves the sizes non-positive, which gives null instead of a
    // zero or negative size.
    return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
}

/** 显示坐标（截图按 [rotation] 顺时针旋转后）换回录制屏幕坐标 */
internal fun rotatePointFromDisplay(x: Float, y: Float, screenWidth: Float, screenHeight: Float, rotation: Int): Pair<Float, Float> =
    when (rotation) {
        // Inverse of rotatePointToDisplay for the same rotation. Example with a 1080x2400 screen
        // at 90: display point (0, 0), the top-left of the turned image, maps to (0, 2400), the
        // screen's bottom-left corner. rotation must already be 0, 90, 180 or 270; any other
        // value, including -90, takes the unchanged branch.
        90 -> y to screenHeight - x
        180 -> screenWidth - x to screenHeight - y
        270 -> screenWidth - y to x
        else -> x to y
    }

/** 录制屏幕坐标换成旋转 [rotation] 度后的显示坐标 */
internal fun rotatePointToDisplay(x: Float, y: Float, screenWidth: Float, screenHeight: Float, rotation: Int): Pair<Float, Float> =
    when (rotation) {
        // Turns the screen clockwise: at 90 on a 1080x2400 screen, screen point (0, 0) lands at
        // (2400, 0), the top-right of a 2400-wide display. Passing the result to
        // rotatePointFromDisplay with the same sizes and rotation gives back the original point.
        90 -> screenHeight - y to x
        180 -> screenWidth - x to screenHeight - y
        270 -> y to screenWidth - x
        else -> x to y
    }

/** 取出每个操作的坐标点：点击、长按为 x/y，滑动为路径上的点，批量点击为各点 */
internal fun liveEditPoints(actions: List<EditableAction>): List<LiveEditPoint> = actions.flatMap { editable ->
    val action = editable.action
    // Reads numeric x and y from one map. Anything that is not a map, or lacks either number,
    // yields null and is dropped, so actions without coordinates (such as text input) add no
    // points.
    fun point(index: Int, value: Any?): LiveEditPoint? {
        val map = value as? Map<*, *> ?: return null
        val x = (map["x"] as? Number)?.toFloat() ?: return null
        val y = (map["y"] as? Number)?.toFloat() ?: return null
        return LiveEditPoint(editable.id, index, x, y, action.actionType)
    }
    // For path and points lists, pointIndex is the element's position in that params list, counted
    // before invalid entries are skipped, so it still addresses the same list element. Other
    // action types read x and y straight from params as a single point 0.
    when (action.actionType) {
        "swipe", "longPressSwipe" -> (action.params["path"] as? List<*>).orEmpty().mapIndexedNotNull(::point)
        "multiTap" -> (action.params["points"] as? List<*>).orEmpty().mapIndexedNotNull(::point)
        else -> listOfNotNull(point(0, action.params))
    }
}

/**
 * 实时编辑时插入录制得到的操作：录到的是屏幕坐标，点在本应用显示的截图上，
 * 换算成截图对应的录制屏幕坐标（考虑窗口偏移、显示区域和旋转）。
 */
internal fun mapRecordedActionToScreen(
    recordedAction: RecordedAction,
    displayRectInWindow: Rect,
    screenWidth: Int,
    screenHeight: Int,
    recordedScreenRotation: Int,
    windowOffset: Pair<Float, Float>,
): RecordedAction {
    // With an unmeasured display rectangle (such as the Rect.Zero the edit screen starts with) or
    // an unknown screen size there is nothing to scale against, so the action is returned
    // untouched.
    if (displayRectInWindow.width <= 0f || displayRectInWindow.height <= 0f || screenWidth <= 0 || screenHeight <= 0) {
        return recordedAction
    }
    // Brings any degree value into 0..359, e.g. -90 becomes 270 and 450 becomes 90, so the
    // rotation branches match.
    val rotation = ((recordedScreenRotation % 360) + 360) % 360
    val quarter = rotation == 90 || rotation == 270
    // At 90 or 270 the displayed image is the screen turned on its side, so its width is the
    // screen height and its height the screen width.
    val displayWidth = if (quarter) screenHeight else screenWidth
    val displayHeight = if (quarter) screenWidth else screenHeight
    fun map(point: Map<*, *>): Map<*, *> {
        val x = (point["x"] as? Number)?.toFloat() ?: return point
        val y = (point["y"] as? Number)?.toFloat() ?: return point
        // Recorded touches are screen-absolute while the rectangle is window-relative, so the
        // window offset is removed first. Touches outside the image are clamped to its nearest
        // edge instead of being rejected.
        val windowX = (x - windowOffset.first).coerceIn(displayRectInWindow.left, displayRectInWindow.right)
        val windowY = (y - windowOffset.second).coerceIn(displayRectInWindow.top, displayRectInWindow.bottom)
        // Scales the position inside the rectangle to display pixels, then undoes the rotation.
        // Example at rotation 0: rectangle left 0, top 200, size 540x1200, screen 1080x2400, zero
        // offset, touch (270, 800) gives (270/540*1080, 600/1200*2400) = (540, 1200).
        val (screenX, screenY) = rotatePointFromDisplay(
            (windowX - displayRectInWindow.left) / displayRectInWindow.width * displayWidth,
            (windowY - displayRectInWindow.top) / displayRectInWindow.height * displayHeight,
            screenWidth.toFloat(), screenHeight.toFloat(), rotation
        )
        // Other keys of the point map are kept, and the new coordinates are truncated to Int.
        return point + mapOf("x" to screenX.toInt(), "y" to screenY.toInt())
    }
    // The top-level params carry x and y for single-point actions; a map without numeric x or y
    // comes back as it was.
    @Suppress("UNCHECKED_CAST")
    val params = (map(recordedAction.params) as Map<String, Any>).toMutableMap()
    // Swipe paths and multi-tap points are mapped element by element, and non-map entries pass
    // through unchanged.
    listOf("path", "points").forEach { key ->
        (params[key] as? List<*>)?.let { list -> params[key] = list.map { (it as? Map<*, *>)?.let(::map) ?: it } }
    }
    return recordedAction.copy(params = params)
}

/** 把选中的截图复制到应用目录，返回文件路径 */
private fun copyScreenshot(context: Context, uri: Uri): String? = runCatching {
    // The timestamp gives each import a separate file name.
    val file = File(context.filesDir, "live_edit_screenshot_${System.currentTimeMillis()}.png")
    // A null input stream throws at the !! operator; that, like any read or write failure, is
    // caught by runCatching and makes the result null.
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    file.absolutePath
}.getOrNull()

/** 实时编辑页：顶栏（返回、上传或更换截图、旋转），截图面板与可拖动的操作面板 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LiveEditScreen(
    state: RecordingEditState,
    viewModel: RecordingEditViewModel,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    rotationDegrees: Int,
    onRotate: () -> Unit,
    onDisplayRectInWindow: (Rect?) -> Unit,
    timelineZoomScale: MutableFloatState,
    intervalScaleFactor: MutableFloatState,
    onInsertRequested: (String, Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The picker gives null when the user backs out, and then nothing changes. Otherwise the image
    // is copied first, so the stored path refers to a file in the app's own directory.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val path = copyScreenshot(context, uri)
            if (path != null) viewModel.setScreenshotPath(path)
            else ToastUtils.show(context, context.getString(R.string.screenshot_import_failed), Toast.LENGTH_SHORT)
        }
    }
    // Derived from state on every recomposition, so it follows setScreenshotPath without separate
    // storage.
    val hasScreenshot = state.screenshotPath != null
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.live_edit_title)) },
                navigationIcon = { LiveEditNavigationIcon(onBack)() },
                actions = {
                    liveEditTopBarActions(
                        onPickScreenshot = {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        onRotate = onRotate,
                        hasScreenshot = hasScreenshot,
                    )
                }
            )
        }
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Zoom and interval factors go down as plain values, with setters that write back into
            // the caller's state holders. Because those holders are remembered by the caller, the
            // values outlive this screen.
            LiveEditBoxContent(
                state = state,
                rotationDegrees = rotationDegrees,
                viewModel = viewModel,
                coroutineScope = coroutineScope,
                listState = listState,
                onDisplayRectInWindow = onDisplayRectInWindow,
                hasScreenshot = hasScreenshot,
                timelineZoomScale = timelineZoomScale.floatValue,
                onTimelineZoomScaleChange = { timelineZoomScale.floatValue = it },
                onInsertRequested = onInsertRequested,
                intervalScaleFactor = intervalScaleFactor.floatValue,
                onIntervalScaleFactorChange = IntervalScaleFactorListener(intervalScaleFactor),
            )
        }
    }
}

/**
 * 截图面板：按旋转显示截图并画出各操作的坐标点。点一下选中最近的点；拖动选中操作的点移动它；
 * 长按把选中操作的当前点移到长按处。显示区域（窗口坐标）通过 [onDisplayRectInWindow] 报告。
 */
@Composable
internal fun LiveEditPanel(
    screenshotPath: String?,
    screenWidth: Int,
    screenHeight: Int,
    actions: List<EditableAction>,
    selectedActionId: String?,
    selectedPointIndex: Int?,
    onSelectAction: (String, Int?) -> Unit,
    onLongPressPickPoint: (String, Int, Int, Int) -> Unit,
    rotationDegrees: Int,
    onDisplayRectInWindow: (Rect?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Decoded once per path and kept across recompositions. A missing or unreadable file leaves
    // bitmap null, and then only the points are drawn.
    val bitmap = remember(screenshotPath) { screenshotPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    val rotation = ((rotationDegrees % 360) + 360) % 360
    // The coordinate space falls back from the recorded screen size to the screenshot's pixel size
    // and then to 1080x2400, so point mapping has a size to scale against even with no screenshot.
    val effectiveWidth = screenWidth.takeIf { it > 0 } ?: bitmap?.width ?: 1080
    val effectiveHeight = screenHeight.takeIf { it > 0 } ?: bitmap?.height ?: 2400
    val quarter = rotation == 90 || rotation == 270
    val displayScreenWidth = if (quarter) effectiveHeight else effectiveWidth
    val displayScreenHeight = if (quarter) effectiveWidth else effectiveHeight
    val haptic = LocalHapticFeedback.current
    // Holds the point being dragged, together with draggingScreenOffset, the drag position in
    // recorded screen coordinates. The canvas reads both to draw that point at the drag position.
    val draggingPoint = remember { mutableStateOf<DisplayPoint?>(null) }
    val draggingScreenOffset = remember { mutableStateOf<Offset?>(null) }
    // The panel's top-left in window coordinates, refreshed on every layout so the reported
    // rectangle can be moved into window space.
    val windowPosition = remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .onGloballyPositioned { windowPosition.value = it.positionInWindow() }
    ) {
        val boxWidth = constraints.maxWidth.toFloat()
        val boxHeight = constraints.maxHeight.toFloat()
        // Fit-inside scaling keeps the aspect ratio and centres the image. Example: a 1080x1600
        // box and a 1080x2400 display give scale min(1, 0.667) = 0.667, so the rectangle is
        // 720x1600 at left 180, top 0.
        val scale = minOf(boxWidth / displayScreenWidth, boxHeight / displayScreenHeight)
        val displayRect = Rect(
            Offset((boxWidth - displayScreenWidth * scale) / 2f, (boxHeight - displayScreenHeight * scale) / 2f),
            Size(displayScreenWidth * scale, displayScreenHeight * scale)
        )
        // Reports again whenever the rectangle or the panel's window position changes, translating
        // the local rectangle into window coordinates.
        LaunchedEffect(displayRect, windowPosition.value) { onDisplayRectInWindow(displayRect.translate(windowPosition.value)) }
        // Rotates each recorded point into display space, then scales it into the rectangle. The
        // recorded x and y are kept alongside for the drag handler.
        val displayPoints = liveEditPoints(actions).map { point ->
            val (dx, dy) = rotatePointToDisplay(point.x, point.y, effectiveWidth.toFloat(), effectiveHeight.toFloat(), rotation)
            DisplayPoint(
                point.actionId, point.pointIndex, point.x, point.y,
                displayRect.left + dx / displayScreenWidth * displayRect.width,
                displayRect.top + dy / displayScreenHeight * displayRect.height
            )
        }
        // Only the selected action's points can be dragged, so the drag detector gets just this
        // subset.
        val selectedDisplayPoints = displayPoints.filter { it.actionId == selectedActionId }
        // Touch tolerance in pixels, shared by tap selection and the drag detector.
        val hitRadiusPx = with(LocalDensity.current) { 24.dp.toPx() }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(selectedDisplayPoints, displayRect, rotation) {
                    // The keys restart this detector whenever the selected points, rectangle or
                    // rotation change, so it does not keep working on old positions.
                    detectLiveEditPointDrag(
                        selectedDisplayPoints, hitRadiusPx, haptic, draggingPoint, draggingScreenOffset,
                        onLongPressPickPoint, displayRect, displayScreenWidth, displayScreenHeight,
                        effectiveWidth, effectiveHeight, rotation
                    )
                }
                .pointerInput(displayPoints, displayRect, selectedActionId, selectedPointIndex) {
                    // A tap picks the nearest point of any action, comparing squared distances,
                    // and selects it only if it lies within the hit radius. A long press needs a
                    // selected action and a position inside the image. It converts that position
                    // back to recorded screen coordinates, truncated to Int, and hands them over
                    // for the selected point, or point 0 when none is chosen.
                    detectTapGestures(
                        onTap = { offset ->
                            val hit = displayPoints.minByOrNull { (it.displayX - offset.x).let { dx -> dx * dx } + (it.displayY - offset.y).let { dy -> dy * dy } }
                            if (hit != null && Offset(hit.displayX - offset.x, hit.displayY - offset.y).getDistance() <= hitRadiusPx) {
                                onSelectAction(hit.actionId, hit.pointIndex)
                            }
                        },
                        onLongPress = { offset ->
                            val id = selectedActionId ?: return@detectTapGestures
                            if (!displayRect.contains(offset)) return@detectTapGestures
                            val (x, y) = rotatePointFromDisplay(
                                (offset.x - displayRect.left) / displayRect.width * displayScreenWidth,
                                (offset.y - displayRect.top) / displayRect.height * displayScreenHeight,
                                effectiveWidth.toFloat(), effectiveHeight.toFloat(), rotation
                            )
                            onLongPressPickPoint(id, selectedPointIndex ?: 0, x.toInt(), y.toInt())
                        }
                    )
                }
        ) {
            // The image is drawn unrotated and then turned about the rectangle's centre, so before
            // the turn it needs the rectangle's swapped size.
            bitmap?.let { image ->
                rotate(rotation.toFloat(), displayRect.center) {
                    // 旋转前的图片区域：四分之一圈时宽高对调
                    val drawWidth = if (quarter) displayRect.height else displayRect.width
                    // Example: a 1080x2400 screenshot at 90 in a 1080x1600 box gives a 1080x486
                    // rectangle. The image is drawn 486 wide and 1080 tall around the centre, and
                    // the turn makes it fill 1080x486.
                    val drawHeight = if (quarter) displayRect.width else displayRect.height
                    drawImage(
                        image,
                        dstOffset = IntOffset((displayRect.center.x - drawWidth / 2f).toInt(), (displayRect.center.y - drawHeight / 2f).toInt()),
                        dstSize = IntSize(drawWidth.toInt(), drawHeight.toInt())
                    )
                }
            }
            // Points are drawn after the image so they stay on top of it.
            displayPoints.forEach { point ->
                val color = getActionColor(actions.firstOrNull { it.id == point.actionId }?.action?.actionType ?: "")
                val dragging = draggingPoint.value
                // Only the dragged point follows draggingScreenOffset, mapped the same way as the
                // other points; while that offset is null the point stays at its mapped position.
                val center = if (dragging != null && dragging.actionId == point.actionId && dragging.pointIndex == point.pointIndex) {
                    draggingScreenOffset.value?.let { screen ->
                        val (dx, dy) = rotatePointToDisplay(screen.x, screen.y, effectiveWidth.toFloat(), effectiveHeight.toFloat(), rotation)
                        Offset(displayRect.left + dx / displayScreenWidth * displayRect.width, displayRect.top + dy / displayScreenHeight * displayRect.height)
                    } ?: Offset(point.displayX, point.displayY)
                } else {
                    Offset(point.displayX, point.displayY)
                }
                // The selected action's points are larger and opaque, and its current point (point
                // 0 when none is chosen) gets an extra ring. Other actions' points are smaller and
                // translucent.
                if (point.actionId == selectedActionId) {
                    drawCircle(color, 10.dp.toPx(), center)
                    if (point.pointIndex == (selectedPointIndex ?: 0)) drawCircle(color, 16.dp.toPx(), center, style = Stroke(2.dp.toPx()))
                } else {
                    drawCircle(color.copy(alpha = 0.6f), 6.dp.toPx(), center)
                }
            }
        }
    }
}
