/*
 * Holds the recording editor's state as one immutable RecordingEditState in a StateFlow, plus a
 * pending insert request and the id of the action whose parameters are open for editing. Each
 * action's delayBefore is the stored truth. Every timing edit builds a new list of delays and
 * hands it with the trailing gap to publish, which recomputes timestamps, progress fractions and
 * the timeline segments. load fills the list once per instance, and later calls are ignored.
 * Insertion runs in two steps: insertActionBefore or insertActionAfter posts a request, then
 * insertRecordedAction places the recorded action.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordedAction
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.ui.screen.InsertRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 录制编辑页的 ViewModel：操作列表、展开与选择、间隔与时间位置、总时长、插入与删除。
 *
 * 每个操作的 delayBefore（与上一个操作的间隔）是基准，timestamp 与 progress 由间隔累加得出；
 * 总时长 = 最后一个操作的时间 + 结束后的空白。
 */
class RecordingEditViewModel : ViewModel() {

    private val _state = MutableStateFlow(RecordingEditState())
    val state: StateFlow<RecordingEditState> = _state.asStateFlow()

    private val _pendingInsert = MutableStateFlow<InsertRequest?>(null)

    /** 列表里请求的插入位置，编辑页据此开始插入录制 */
    val pendingInsert: StateFlow<InsertRequest?> = _pendingInsert.asStateFlow()

    private val _editingActionId = MutableStateFlow<String?>(null)

    /** 正在编辑参数的操作 */
    val editingActionId: StateFlow<String?> = _editingActionId.asStateFlow()

    /**
     * Set by the first load so that a later load cannot replace edits already made.
     */
    private var loaded = false
    /**
     * Source of editor ids action_0, action_1 and so on, which only distinguish actions within
     * this instance.
     */
    private var nextId = 0

    /** 载入录制结果；同一个 ViewModel 只载入一次，回到页面时保留已做的编辑 */
    fun load(result: RecordingResult) {
        if (loaded) return
        loaded = true
        // 有时间戳时以时间戳为准重算间隔
        var previous = 0L
        val actions = result.actions.map {
            // Timestamps win over stored delays: actions at 500 and 1200 ms get delays 500 and
            // 700, while an action with timestamp 0 keeps its delayBefore.
            val delay = if (it.timestamp > 0) it.timestamp - previous else it.delayBefore
            previous = it.timestamp
            EditableAction(newId(), it.normalizeActionType().copy(delayBefore = delay.coerceAtLeast(0L)))
        }
        // The tail after the last action is the total minus its timestamp: a 2000 ms recording
        // ending at 1200 keeps an 800 ms tail, clamped at 0.
        val lastTime = result.actions.lastOrNull()?.timestamp ?: 0L
        publish(
            actions,
            (result.totalDuration - lastTime).coerceAtLeast(0L),
            _state.value.copy(screenWidth = result.screenWidth, screenHeight = result.screenHeight)
        )
    }

    /** 当前编辑结果 */
    fun toRecordingResult(): RecordingResult {
        val s = _state.value
        return RecordingResult(s.actions.map { it.action }, s.screenWidth, s.screenHeight, s.totalDuration)
    }

    private fun newId() = "action_${nextId++}"

    /** 由各操作的间隔重算时间、进度和时间轴各段，写入状态 */
    private fun publish(actions: List<EditableAction>, endDelay: Long, base: RecordingEditState = _state.value) {
        // Delays 500 and 700 with an 800 ms tail give timestamps 500 and 1200, total 2000,
        // progress 0.25 and 0.6, startDelay 500 and baseActionsDuration 700.
        var time = 0L
        val timed = actions.map {
            time += it.action.delayBefore
            it.copy(action = it.action.copy(timestamp = time))
        }
        val total = time + endDelay
        val withProgress = timed.map {
            // A zero total gives progress 0 instead of dividing by zero.
            it.copy(action = it.action.copy(progress = if (total > 0) it.action.timestamp.toFloat() / total else 0f))
        }
        val first = withProgress.firstOrNull()?.action?.timestamp ?: 0L
        _state.value = base.copy(
            actions = withProgress,
            totalDuration = total,
            firstActionTime = first,
            startDelay = first,
            baseActionsDuration = time - first,
            endDelay = endDelay,
        )
    }

    private fun update(transform: (List<EditableAction>) -> List<EditableAction>) {
        // The tail gap is kept, so changing delays moves the total by the same amount.
        publish(transform(_state.value.actions), _state.value.endDelay)
    }

    private fun indexOf(actionId: String) = _state.value.actions.indexOfFirst { it.id == actionId }

    private fun List<EditableAction>.withDelay(index: Int, delay: Long): List<EditableAction> =
        mapIndexed { i, a -> if (i == index) a.copy(action = a.action.copy(delayBefore = delay.coerceAtLeast(0L))) else a }

    fun getActionInterval(actionId: String): Long =
        _state.value.actions.firstOrNull { it.id == actionId }?.action?.delayBefore ?: 0L

    /**
     * 设置操作与上一个操作的间隔。[shiftFollowing] 为 true 时后面的操作随之整体移动；
     * 为 false 时后面的操作保持原时间（下一个操作的间隔相应增减）。
     */
    fun setActionInterval(actionId: String, intervalMs: Float, shiftFollowing: Boolean) {
        val index = indexOf(actionId)
        if (index < 0) return
        update { actions ->
            val old = actions[index].action.delayBefore
            val delay = intervalMs.toLong().coerceAtLeast(0L)
            val changed = actions.withDelay(index, delay)
            // With delays 500, 700, 300, setting the second to 900 makes the third 300 − 200 =
            // 100, so it stays at 1500 ms. A result below zero is clamped to 0, and then the third
            // action does move. The last action has no follower, so both modes behave alike for
            // it.
            if (shiftFollowing || index == actions.lastIndex) changed
            else changed.withDelay(index + 1, actions[index + 1].action.delayBefore - (delay - old))
        }
    }

    /** 批量设置选中操作的间隔 */
    fun setIntervalForSelected(intervalMs: Long) =
        update { actions -> actions.map { if (it.isSelected) it.copy(action = it.action.copy(delayBefore = intervalMs.coerceAtLeast(0L))) else it } }

    /** 按系数缩放选中操作的间隔 */
    fun scaleIntervalForSelected(factor: Float) = update { actions ->
        actions.map { if (it.isSelected) it.copy(action = it.action.copy(delayBefore = (it.action.delayBefore * factor).toLong())) else it }
    }

    /** 把操作移到时间轴的 [progress]（0..1）处，按新时间重新排序 */
    fun updateProgress(actionId: String, progress: Float) {
        val s = _state.value
        val index = indexOf(actionId)
        if (index < 0) return
        // Progress 0.5 of a 2000 ms recording puts the action at 1000 ms, and sorting may move it
        // past its neighbours.
        val newTime = (progress.coerceIn(0f, 1f) * s.totalDuration).toLong()
        val reordered = s.actions.mapIndexed { i, a ->
            if (i == index) a.copy(action = a.action.copy(timestamp = newTime)) else a
        }.sortedBy { it.action.timestamp }
        var previous = 0L
        // Delays are rebuilt from the sorted timestamps, so every neighbour's gap is recomputed.
        val actions = reordered.map {
            val delay = it.action.timestamp - previous
            previous = it.action.timestamp
            it.copy(action = it.action.copy(delayBefore = delay))
        }
        // The tail is taken from the old total, so the total duration stays the same.
        publish(actions, (s.totalDuration - previous).coerceAtLeast(0L))
    }

    /** 设置总时长（不短于最后一个操作的时间） */
    fun updateTotalDuration(totalMs: Long) {
        val s = _state.value
        val last = s.actions.lastOrNull()?.action?.timestamp ?: 0L
        // The total cannot drop below the last action: with the last at 1200, a request for 1000
        // leaves a 0 tail and a total of 1200.
        publish(s.actions, (totalMs - last).coerceAtLeast(0L))
    }

    /** 删除操作；后面的操作保持原时间 */
    fun deleteAction(actionId: String) {
        val index = indexOf(actionId)
        if (index < 0) return
        update { actions ->
            val removed = actions[index].action.delayBefore
            val rest = actions.filterIndexed { i, _ -> i != index }
            // The removed gap is added to the next action: deleting the second of delays 500, 700,
            // 300 leaves 500 and 1000, so the third stays at 1500 ms. Removing the last action
            // just drops it and shortens the total.
            if (index < rest.size) rest.withDelay(index, rest[index].action.delayBefore + removed) else rest
        }
        // Focus is cleared if it pointed at the deleted action.
        if (_state.value.focusedActionId == actionId) updateFocusedAction(null, null)
    }

    fun deleteSelected() {
        // Targets are collected first, and each deletion looks its action up again by id in the
        // current state.
        _state.value.actions.filter { it.isSelected }.forEach { deleteAction(it.id) }
    }

    /**
     * 把插入录制得到的操作放在 [actionId] 之前或之后，间隔沿用录到的间隔（限制在 0.3–3 秒），
     * 后面的操作整体后移。返回新操作的下标，找不到 [actionId] 时返回 -1。
     */
    fun insertRecordedAction(actionId: String, insertBefore: Boolean, recorded: RecordedAction): Int {
        val index = indexOf(actionId)
        if (index < 0) return -1
        val position = if (insertBefore) index else index + 1
        // A recorded delay of 5000 ms becomes 3000, and one of 100 ms becomes 300.
        val delay = recorded.delayBefore.coerceIn(MIN_INSERT_INTERVAL_MS, MAX_INSERT_INTERVAL_MS)
        val inserted = EditableAction(newId(), recorded.copy(delayBefore = delay))
        // Later actions keep their own delays, so they all shift by the inserted delay; inserting
        // after the second of three actions returns position 2.
        update { actions -> actions.toMutableList().apply { add(position, inserted) } }
        return position
    }

    fun insertActionBefore(actionId: String) {
        // Only records the request; nothing is inserted until insertRecordedAction runs.
        _pendingInsert.value = InsertRequest(actionId, true)
    }

    fun insertActionAfter(actionId: String) {
        _pendingInsert.value = InsertRequest(actionId, false)
    }

    fun clearPendingInsert() {
        _pendingInsert.value = null
    }

    fun toggleExpand(actionId: String) =
        update { actions -> actions.map { if (it.id == actionId) it.copy(isExpanded = !it.isExpanded) else it } }

    /** 只展开这一个操作；返回它的下标，找不到时返回 -1 */
    fun expandSingleAction(actionId: String): Int {
        val index = indexOf(actionId)
        // Collapses every other action; an unknown id changes nothing.
        if (index >= 0) update { actions -> actions.map { it.copy(isExpanded = it.id == actionId) } }
        return index
    }

    /** 聚焦并展开一个操作 */
    fun selectAction(action: EditableAction) {
        expandSingleAction(action.id)
        updateFocusedAction(action.id, null)
    }

    fun toggleSelection(actionId: String) =
        update { actions -> actions.map { if (it.id == actionId) it.copy(isSelected = !it.isSelected) else it } }

    /** 单选：选中这一个（其余取消），再点一次取消 */
    fun toggleSingleSelection(actionId: String) = update { actions ->
        val wasSelected = actions.firstOrNull { it.id == actionId }?.isSelected == true
        // Tapping the selected action clears every selection; tapping another selects only that
        // one.
        actions.map { it.copy(isSelected = it.id == actionId && !wasSelected) }
    }

    /** 单选并聚焦一个操作（[pointIndex] 是它的第几个坐标点） */
    fun selectSingleAction(actionId: String, pointIndex: Int?) {
        update { actions -> actions.map { it.copy(isSelected = it.id == actionId) } }
        updateFocusedAction(actionId, pointIndex)
    }

    fun selectAll() = update { actions -> actions.map { it.copy(isSelected = true) } }

    fun deselectAll() = update { actions -> actions.map { it.copy(isSelected = false) } }

    fun updateFocusedAction(actionId: String?, pointIndex: Int?) {
        // Writes the state directly, bypassing publish, because timing is unaffected.
        _state.value = _state.value.copy(focusedActionId = actionId, focusedPointIndex = pointIndex)
    }

    fun editAction(actionId: String) {
        _editingActionId.value = actionId
    }

    fun finishEditing() {
        _editingActionId.value = null
    }

    /** 替换操作参数（编辑对话框中修改坐标或文字） */
    fun updateActionParams(actionId: String, params: Map<String, Any>) =
        update { actions -> actions.map { if (it.id == actionId) it.copy(action = it.action.copy(params = params)) else it } }

    /**
     * 修改操作的坐标：点击、长按改 x/y；滑动改路径的第 [pointIndex] 个点；批量点击改第 [pointIndex] 个点。
     */
    fun updateActionCoordinate(actionId: String, x: Int, y: Int, pointIndex: Int?) {
        val action = _state.value.actions.firstOrNull { it.id == actionId }?.action ?: return
        val point = mapOf("x" to x, "y" to y)
        // swipe and longPressSwipe edit a point in "path" and multiTap one in "points"; any other
        // type replaces top-level x and y.
        val key = when (action.actionType) {
            "swipe", "longPressSwipe" -> "path"
            "multiTap" -> "points"
            else -> null
        }
        val params = if (key == null) {
            action.params + point
        } else {
            val list = (action.params[key] as? List<*>).orEmpty()
            // The index is clamped to the list: pointIndex 5 on a three-point path edits point 2,
            // and null edits point 0.
            val index = (pointIndex ?: 0).coerceIn(0, (list.size - 1).coerceAtLeast(0))
            // Only that point is replaced; other params keys are kept.
            action.params + (key to list.mapIndexed { i, p -> if (i == index) point else p!! })
        }
        updateActionParams(actionId, params)
        // Focus records the requested pointIndex, not the clamped one.
        updateFocusedAction(actionId, pointIndex)
    }

    fun setScreenshotPath(path: String?) {
        _state.value = _state.value.copy(screenshotPath = path)
    }

    private companion object {
        const val MIN_INSERT_INTERVAL_MS = 300L
        const val MAX_INSERT_INTERVAL_MS = 3000L
    }
}
