/*
 * Draws one editable recorded action as a card in the recording editor. Its summary text comes
 * from the action's params map. pointText and describeRecordedAction turn params into a short line
 * for each action type, and the style helpers pick the badge colour and the type label. The card
 * holds no state of its own: expansion, selection, the interval scale factor and the slider values
 * all come in as arguments, and every change goes back through callbacks. The interval slider, the
 * time slider and the tap-insert button appear only when their callbacks are given.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordedAction

/** 间隔滑杆在缩放系数为 1 时的上限（毫秒） */
private const val BASE_INTERVAL_RANGE_MS = 2000f

/**
 * Reads x and y as numbers cut to Int. A value that is not a map gives "?", and a missing
 * coordinate prints as null, so {x=12.7} gives "(12, null)".
 */
private fun pointText(value: Any?): String {
    val map = value as? Map<*, *> ?: return "?"
    return "(${(map["x"] as? Number)?.toInt()}, ${(map["y"] as? Number)?.toInt()})"
}

/** 操作的一行说明：坐标、路径端点、点数或输入的文字 */
internal fun describeRecordedAction(action: RecordedAction): String {
    val params = action.params
    // Each type reads its own keys. tap and longPress take x/y from params directly, and longPress
    // falls back to 800ms when duration is missing. Swipes use the first and last path points,
    // multiTap counts points, and type quotes the text. Unknown types give an empty string.
    return when (action.actionType) {
        "tap" -> pointText(params)
        "longPress" -> "${pointText(params)} · ${(params["duration"] as? Number)?.toLong() ?: 800L}ms"
        "swipe", "longPressSwipe" -> {
            val path = params["path"] as? List<*>
            // A missing or empty path yields "" instead of failing on first(). A path
            // (0,500)→(0,300)→(0,100) shows "(0, 500) → (0, 100)".
            if (path.isNullOrEmpty()) "" else "${pointText(path.first())} → ${pointText(path.last())}"
        }
        "multiTap" -> "${(params["points"] as? List<*>)?.size ?: 0} 个点"
        "type" -> "“${params["text"] ?: ""}”"
        else -> ""
    }
}

/**
 * 录制编辑列表中的一个操作卡片：序号、类型、说明、与上一个操作的间隔；
 * 展开后可调整间隔（可缩放滑杆范围）和在时间轴上的位置；底部是前插、后插、编辑、删除。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EnhancedActionCard(
    action: EditableAction,
    index: Int,
    totalDuration: Long,
    screenWidth: Int,
    screenHeight: Int,
    intervalMs: Long,
    previousAction: EditableAction?,
    intervalScaleFactor: Float,
    onIntervalScaleFactorChanged: (Float) -> Unit,
    isExpanded: Boolean,
    onToggle: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
    onOpenPlayer: () -> Unit,
    onDelete: () -> Unit,
    onUp: (String) -> Unit,
    onDown: (String) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    onIntervalChange: ((Float) -> Unit)? = null,
    onProgressChange: ((Float) -> Unit)? = null,
    onTapInsert: (() -> Unit)? = null,
) {
    // recorded is the inner RecordedAction; the wrapper adds the id and the selection flag.
    val recorded = action.action
    val color = getActionColor(recorded.actionType)
    // When onToggle is null a tap opens the player instead. A null onLongClick disables the long
    // press.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .combinedClickable(onClick = onToggle ?: onOpenPlayer, onLongClick = onLongClick),
        border = if (action.isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(modifier = Modifier.size(28.dp), shape = CircleShape, color = color) {
                    Box(contentAlignment = Alignment.Center) {
                        // The badge shows the 1-based position from the 0-based index.
                        Text("${index + 1}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onPrimary)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(getActionTypeText(recorded.actionType), fontWeight = FontWeight.Bold)
                    Text(
                        describeRecordedAction(recorded),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The interval is shown as the caller passes it; the card does not compute it from
                // timestamps.
                Text(
                    "+${intervalMs}ms",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (action.isSelected) {
                    Icon(Icons.Default.CheckCircle, contentDescription = "已选中", tint = MaterialTheme.colorScheme.primary)
                }
            }
            if (isExpanded) {
                // Times are shown in seconds with one decimal, so timestamp 1500 with total 4000
                // shows 1.5s / 4.0s. The screen size is added only when the width is positive,
                // since 0 means the size is unknown.
                Text(
                    "位于 %.1fs / %.1fs".format(recorded.timestamp / 1000f, totalDuration / 1000f) +
                        (previousAction?.let { " · 上一个：${getActionTypeText(it.action.actionType)}" } ?: "") +
                        if (screenWidth > 0) " · 屏幕 ${screenWidth}×${screenHeight}" else "",
                    style = MaterialTheme.typography.labelSmall
                )
                if (onIntervalChange != null) {
                    // The range scales from the 2000ms base: factor 0.5 gives 0–1000ms and factor
                    // 4 gives 0–8000ms.
                    val maxInterval = BASE_INTERVAL_RANGE_MS * intervalScaleFactor
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("间隔 ${intervalMs}ms", style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                        // The buttons only propose half or double the factor; the caller decides
                        // whether to store it.
                        TextButton(onClick = { onIntervalScaleFactorChanged(intervalScaleFactor / 2f) }) { Text("−") }
                        // Trailing zeros are trimmed, so 2.00 shows ×2, 0.50 shows ×0.5 and 0.25
                        // stays ×0.25.
                        Text("×%.2f".format(intervalScaleFactor).trimEnd('0').trimEnd('.'), style = MaterialTheme.typography.labelSmall)
                        TextButton(onClick = { onIntervalScaleFactorChanged(intervalScaleFactor * 2f) }) { Text("+") }
                    }
                    Slider(
                        value = intervalMs.toFloat().coerceIn(0f, maxInterval),
                        onValueChange = onIntervalChange,
                        valueRange = 0f..maxInterval,
                        modifier = Modifier.semantics { contentDescription = "间隔" }
                    )
                }
                if (onProgressChange != null) {
                    Text("时间位置", style = MaterialTheme.typography.labelMedium)
                    Slider(
                        value = recorded.progress.coerceIn(0f, 1f),
                        onValueChange = onProgressChange,
                        modifier = Modifier.semantics { contentDescription = "时间位置" }
                    )
                }
            }
            // The insert-before and insert-after buttons pass this action's id so the caller can
            // place the new action next to it.
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = { onUp(action.id) }) { Text("前插") }
                TextButton(onClick = { onDown(action.id) }) { Text("后插") }
                if (onTapInsert != null) TextButton(onClick = onTapInsert) { Text("点选插入") }
                TextButton(onClick = onEdit) { Text("编辑") }
                TextButton(onClick = onDelete) { Text("删除") }
            }
        }
    }
}
