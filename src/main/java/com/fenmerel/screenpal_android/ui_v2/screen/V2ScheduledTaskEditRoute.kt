/*
 * Creates or edits a scheduled task. The route loads the existing task when there is an id, and
 * only then shows the form, because the form reads the task once to seed its state. The form keeps
 * each field in its own MutableState. It passes all of these, with the time picker state, to
 * ScheduledTaskEditTopBar, which receives the view model and the back callback. The repeat type
 * chosen decides which extra selector appears below the time input.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.RepeatType
import com.fenmerel.screenpal_android.data.preference.ScheduledTask
import com.fenmerel.screenpal_android.ui.viewmodel.ScheduledTaskViewModel
import com.fenmerel.screenpal_android.ui_v2.util.rememberV2StatusBarTopPadding
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset

/**
 * 新建或编辑定时任务（[taskId] 为 null 时新建）：指令、时间、重复方式（每周选星期、每月选日期、
 * 单次选日期），顶栏保存。
 */
@Composable
fun V2ScheduledTaskEditRoute(taskId: String?, onNavigateBack: () -> Unit) {
    val viewModel: ScheduledTaskViewModel = viewModel()
    // 编辑已有任务时先读出任务，再用它的值初始化表单
    var loaded by remember { mutableStateOf(taskId == null) }
    var existingTask by remember { mutableStateOf<ScheduledTask?>(null) }
    // Keyed on taskId, so the lookup runs once per id and runs again if the route is reused with a
    // different id.
    LaunchedEffect(taskId) {
        if (taskId != null) {
            // If the lookup returns null, existingTask stays null and the form opens with new-task
            // defaults.
            existingTask = viewModel.getTaskById(taskId)
            loaded = true
        }
    }
    // The form must not be composed early, because its remember blocks read existingTask only on
    // first composition. Showing it before the load would lock in the defaults.
    if (!loaded) {
        Box(modifier = Modifier.fillMaxSize())
        return
    }
    ScheduledTaskEditForm(existingTask, viewModel, onNavigateBack)
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ScheduledTaskEditForm(
    existingTask: ScheduledTask?,
    viewModel: ScheduledTaskViewModel,
    onBack: () -> Unit,
) {
    // Remembered so that the default hour and minute do not move on recomposition. It is used only
    // when there is no existing task.
    val now = remember { LocalTime.now() }
    val timePickerState = rememberTimePickerState(
        initialHour = existingTask?.hour ?: now.hour,
        initialMinute = existingTask?.minute ?: now.minute,
        is24Hour = true,
    )
    // Each field is seeded from the existing task or a default: empty prompt, DAILY, no weekdays,
    // day 1, and no date.
    val promptState = remember { mutableStateOf(existingTask?.prompt ?: "") }
    val repeatTypeState = remember { mutableStateOf(existingTask?.repeatType ?: RepeatType.DAILY) }
    val selectedWeekDaysState = remember { mutableStateOf(existingTask?.weekDays ?: emptyList()) }
    val dayOfMonthState = remember { mutableStateOf(existingTask?.dayOfMonth ?: 1) }
    val targetTimestampState = remember { mutableStateOf(existingTask?.targetTimestamp) }
    // Dialog visibility is kept here and passed into DateSelector, so it survives while the ONCE
    // selector is shown.
    val showDatePicker = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            ScheduledTaskEditTopBar(
                statusBarPadding = rememberV2StatusBarTopPadding(),
                existingTask = existingTask,
                onBack = onBack,
                timePickerState = timePickerState,
                viewModel = viewModel,
                promptState = promptState,
                repeatTypeState = repeatTypeState,
                selectedWeekDaysState = selectedWeekDaysState,
                dayOfMonthState = dayOfMonthState,
                targetTimestampState = targetTimestampState,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = promptState.value,
                onValueChange = { promptState.value = it },
                label = { Text(stringResource(R.string.task_prompt)) },
                placeholder = { Text(stringResource(R.string.enter_task_prompt)) },
                modifier = Modifier.fillMaxWidth(),
            )
            TimeInput(state = timePickerState)
            Text(stringResource(R.string.repeat_type), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per RepeatType entry. Selecting a chip changes only repeatTypeState,
                // and values typed for other types stay in their states.
                RepeatType.entries.forEach { type ->
                    FilterChip(
                        selected = repeatTypeState.value == type,
                        onClick = { repeatTypeState.value = type },
                        label = { RepeatTypeLabel(type) },
                    )
                }
            }
            // DAILY and WORKDAYS fall to else and need no extra input beyond the time.
            when (repeatTypeState.value) {
                RepeatType.WEEKLY -> WeekDaysSelector(selectedWeekDaysState)
                RepeatType.MONTHLY -> DayOfMonthSelector(dayOfMonthState)
                RepeatType.ONCE -> DateSelector(targetTimestampState, showDatePicker)
                else -> {}
            }
        }
    }
}

/**
 * Day numbers 1..7 map to WEEK_DAY_LABELS[day - 1]. For example, day 3 uses index 2.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WeekDaysSelector(selectedWeekDays: MutableState<List<Int>>) {
    Text(stringResource(R.string.select_repeat_weekdays), style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (1..7).forEach { day ->
            val selected = day in selectedWeekDays.value
            // Tapping toggles membership. Removing uses list minus, and adding appends, so the
            // list keeps the order in which days were picked. For example, picking 5 then 2 gives
            // [5, 2].
            FilterChip(
                selected = selected,
                onClick = {
                    selectedWeekDays.value = if (selected) selectedWeekDays.value - day else selectedWeekDays.value + day
                },
                label = { Text(stringResource(WEEK_DAY_LABELS[day - 1])) },
            )
        }
    }
}

/**
 * Offers days 1..31 in a dropdown and writes the chosen day into dayOfMonth, then closes the menu.
 */
@Composable
private fun DayOfMonthSelector(dayOfMonth: MutableState<Int>) {
    var expanded by remember { mutableStateOf(false) }
    Text(stringResource(R.string.select_day_of_month), style = MaterialTheme.typography.titleSmall)
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            // The button shows the current day followed by the day suffix resource, for example 15
            // followed by that suffix.
            Text("${dayOfMonth.value}" + stringResource(R.string.day_suffix))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (1..31).forEach { day ->
                DropdownMenuItem(
                    text = { Text("$day" + stringResource(R.string.day_suffix)) },
                    onClick = {
                        dayOfMonth.value = day
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Shows the picked date or a default label, and opens a Material DatePickerDialog. The date is
 * formatted at UTC because the picker's selected millis mark UTC midnight, so the label shows the
 * day that was picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateSelector(targetTimestamp: MutableState<Long?>, showDatePicker: MutableState<Boolean>) {
    OutlinedButton(onClick = { showDatePicker.value = true }) {
        Text(
            targetTimestamp.value?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate().toString() }
                ?: stringResource(R.string.select_date_default_today)
        )
    }
    if (showDatePicker.value) {
        // The state is created only while the dialog is shown, so each opening seeds it again from
        // the current targetTimestamp.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = targetTimestamp.value)
        // The confirm button is built by DatePickerConfirmButton, which receives the picker state
        // and both MutableStates. Dismissing or cancelling only hides the dialog and leaves
        // targetTimestamp as it was.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = { DatePickerConfirmButton(datePickerState, targetTimestamp, showDatePicker) },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }
}
