/*
 * Renders one row of the recording editor's lazy list by looking up the action at the given index
 * and handing it to EnhancedActionCard. The card also gets the total duration and screen size from
 * the edit state and the action's interval from the view model. Its callbacks route delete, edit,
 * select and insert-before/after back to the view model by action id. The interval scale factor is
 * one MutableFloatState shared by every row, so a change made in one card shows up in all of them.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.recording.EditableAction
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.component.EnhancedActionCard
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

class ActionItemContent(
    private val actions: List<EditableAction>,
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val intervalScaleFactor: MutableFloatState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside the list, so the index has to come from this same list's item
        // count.
        val action = actions[index]
        val totalDuration = state.totalDuration
        val screenWidth = state.screenWidth
        val screenHeight = state.screenHeight
        val intervalMs = viewModel.getActionInterval(action.id)
        // Reading floatValue during composition subscribes this row to the shared state, so the
        // write in onIntervalScaleFactorChanged recomposes it.
        val scale = intervalScaleFactor.floatValue

        // Each callback is wrapped in remember, keyed on the values it captures, so recomposition
        // keeps the same lambda until the action or view model changes. onUp and onDown ignore
        // their argument and insert relative to this action's id.
        EnhancedActionCard(
            action = action,
            index = index,
            totalDuration = totalDuration,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            intervalMs = intervalMs,
            previousAction = null,
            intervalScaleFactor = scale,
            onIntervalScaleFactorChanged = remember(intervalScaleFactor) {
                { newScale -> intervalScaleFactor.floatValue = newScale }
            },
            isExpanded = false,
            onToggle = null,
            onLongClick = null,
            onOpenPlayer = remember(action, viewModel) {
                { viewModel.selectAction(action) }
            },
            onDelete = remember(viewModel, action) {
                { viewModel.deleteAction(action.id) }
            },
            onUp = remember(viewModel, action) {
                { _ -> viewModel.insertActionBefore(action.id) }
            },
            onDown = remember(viewModel, action) {
                { _ -> viewModel.insertActionAfter(action.id) }
            },
            onEdit = remember(viewModel, action) { { viewModel.editAction(action.id) } },
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
