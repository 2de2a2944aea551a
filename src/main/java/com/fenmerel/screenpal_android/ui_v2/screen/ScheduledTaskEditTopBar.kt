/*
 * A top app bar for the create and edit routes of a scheduled task, with a close action and a save
 * action. The caller owns the form's state holders, and the bar passes them to a private save
 * routine. That routine combines them with the time picker into a ScheduledTask, hands it to the
 * view model as an add or an update, then runs the back callback.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.RepeatType
import com.fenmerel.screenpal_android.data.preference.ScheduledTask
import com.fenmerel.screenpal_android.ui.viewmodel.ScheduledTaskViewModel

/**
 * Top bar for the scheduled-task edit route — close button on the
 * left, save button on the right. The save button
 * is only enabled once a non-blank prompt is present.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduledTaskEditTopBar(
    statusBarPadding: Dp,
    existingTask: ScheduledTask?,
    onBack: () -> Unit,
    timePickerState: TimePickerState,
    viewModel: ScheduledTaskViewModel,
    promptState: MutableState<String>,
    repeatTypeState: MutableState<RepeatType>,
    selectedWeekDaysState: MutableState<List<Int>>,
    dayOfMonthState: MutableState<Int>,
    targetTimestampState: MutableState<Long?>,
) {
    // Reading the prompt through the delegate means prompt edits recompose the bar, which
    // re-evaluates the save button's enabled flag.
    var prompt by promptState
    TopAppBar(
        title = {
            Text(
                text = if (existingTask == null) {
                    // A null existingTask means a new task is being created; the same null check
                    // later picks the add path when saving.
                    stringResource(R.string.create_scheduled_task)
                } else {
                    stringResource(R.string.edit_scheduled_task)
                },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
        },
        modifier = Modifier.padding(top = statusBarPadding),
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.close),
                )
            }
        },
        actions = {
            val onSaveScheduledTask = remember(
                existingTask,
                timePickerState,
                viewModel,
                onBack,
            ) {
                {
                    // The remember keys cover the task, the time picker, the view model and the
                    // back callback. The form state holders are read only when the lambda runs, so
                    // the saved values are the ones current at tap time.
                    saveScheduledTask(
                        task = existingTask,
                        timeState = timePickerState,
                        viewModel = viewModel,
                        onSaved = onBack,
                        promptState = promptState,
                        repeatTypeState = repeatTypeState,
                        selectedWeekDaysState = selectedWeekDaysState,
                        dayOfMonthState = dayOfMonthState,
                        targetTimestampState = targetTimestampState,
                    )
                }
            }
            IconButton(
                onClick = onSaveScheduledTask,
                enabled = prompt.trim().isNotEmpty(),
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription =
                        stringResource(R.string.save),
                )
            }
        },
        windowInsets =
            androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
    )
}

/**
 * Builds the task to store from the current form values. It does no prompt check of its own and
 * relies on the button's enabled flag for a non-blank prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun saveScheduledTask(
    task: ScheduledTask?,
    timeState: TimePickerState,
    viewModel: ScheduledTaskViewModel,
    onSaved: () -> Unit,
    promptState: MutableState<String>,
    repeatTypeState: MutableState<RepeatType>,
    selectedWeekDaysState: MutableState<List<Int>>,
    dayOfMonthState: MutableState<Int>,
    targetTimestampState: MutableState<Long?>,
) {
    var prompt by promptState
    var repeatType by repeatTypeState
    var selectedWeekDays by selectedWeekDaysState
    var dayOfMonth by dayOfMonthState
    var targetTimestamp by targetTimestampState
    // A new task starts from a fresh ScheduledTask, so constructor defaults such as isEnabled and
    // createdAt apply. An existing task keeps its own values for those fields.
    val base = task ?: ScheduledTask(
        prompt = prompt.trim(),
        hour = timeState.hour,
        minute = timeState.minute,
    )
    // Fields that belong to one repeat mode are reset under the others. For example, DAILY with
    // weekDays [5, 2], dayOfMonth 15 and a timestamp saves an empty weekDays list, dayOfMonth 1
    // and a null timestamp, while WEEKLY with [5, 2] saves [2, 5].
    val updated = base.copy(
        prompt = prompt.trim(),
        hour = timeState.hour,
        minute = timeState.minute,
        repeatType = repeatType,
        weekDays = if (repeatType == RepeatType.WEEKLY) selectedWeekDays.sorted() else emptyList(),
        dayOfMonth = if (repeatType == RepeatType.MONTHLY) dayOfMonth else 1,
        targetTimestamp = if (repeatType == RepeatType.ONCE) targetTimestamp else null,
        isEnabled = base.isEnabled,
        createdAt = base.createdAt,
    )
    // The original task argument, not the copy, decides between adding a new entry and updating
    // the existing one.
    if (task == null) {
        viewModel.addScheduledTask(updated)
    } else {
        viewModel.updateScheduledTask(updated)
    }
    // onSaved is the same callback as the close button, so a save ends the same way as closing.
    onSaved()
}
