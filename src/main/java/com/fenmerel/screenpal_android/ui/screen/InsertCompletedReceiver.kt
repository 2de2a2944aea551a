/*
 * Handles the broadcast sent when an insert recording finishes. It takes the result
 * RecordingService left in its static field and the pending insert request, then inserts the first
 * recorded action before or after the requested action through the view model. In live edit mode,
 * coordinates are first remapped from the live display rect, rotation and window offset to the
 * edit state's screen size. After a successful insert the list scrolls to the new row. Whenever
 * both a result and a request were present, both are cleared afterwards.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InsertCompletedReceiver(
    private val context: Context,
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val coroutineScope: CoroutineScope,
    private val pendingInsertState: State<InsertRequest?>,
    private val isLiveEditMode: MutableState<Boolean>,
    private val liveEditDisplayRectInWindow: MutableState<Rect>,
    private val liveEditRotation: MutableIntState,
    private val liveEditWindowOffset: MutableState<Pair<Float, Float>>,
    private val listState: LazyListState,
    private val pendingInsertRequest: MutableState<InsertRequest?>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other intent reaching this receiver is ignored.
        if (intent.action != "com.fenmerel.screenpal_android.RECORDING_INSERT_COMPLETED") return
        val result = RecordingService.lastRecordingResult
        val request = pendingInsertState.value
        // If either value is missing, nothing is inserted or cleared, so a stored result stays in
        // place for a later broadcast.
        if (result != null && request != null) {
            // An empty recording only shows a toast, but the result and request are still cleared
            // below.
            if (result.actions.isEmpty()) {
                ToastUtils.show(
                    context,
                    context.getString(R.string.recording_insert_empty),
                    Toast.LENGTH_SHORT
                )
            } else {
                // Only one action is inserted per request; for example, recording 3 actions keeps
                // the first and drops the other 2, with a toast saying so.
                if (result.actions.size > 1) {
                    ToastUtils.show(
                        context,
                        context.getString(R.string.recording_insert_only_first),
                        Toast.LENGTH_SHORT
                    )
                }
                val recordedAction = result.actions.first().normalizeActionType()
                val mappedAction = if (isLiveEditMode.value) {
                    mapRecordedActionToScreen(
                        recordedAction = recordedAction,
                        displayRectInWindow = liveEditDisplayRectInWindow.value,
                        screenWidth = state.screenWidth,
                        screenHeight = state.screenHeight,
                        recordedScreenRotation = liveEditRotation.intValue,
                        windowOffset = liveEditWindowOffset.value
                    )
                } else {
                    recordedAction
                }
                // The returned index is where the row landed; a negative value means nothing was
                // inserted, so no scroll happens.
                val insertedIndex = viewModel.insertRecordedAction(
                    request.actionId,
                    request.insertBefore,
                    mappedAction
                )
                if (insertedIndex >= 0) {
                    // animateScrollToItem suspends, so it runs in a coroutine on the supplied
                    // scope instead of blocking onReceive.
                    coroutineScope.launch {
                        listState.animateScrollToItem(insertedIndex)
                    }
                }
            }
            // This clearing runs for both the empty and non-empty outcomes, so the same result
            // cannot be inserted twice.
            RecordingService.lastRecordingResult = null
            pendingInsertRequest.value = null
        }
    }
}
