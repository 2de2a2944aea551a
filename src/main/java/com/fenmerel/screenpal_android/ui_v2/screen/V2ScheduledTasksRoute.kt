/*
 * Lists scheduled tasks from ScheduledTaskViewModel.scheduledTasks. Each row shows the prompt, the
 * time as HH:mm and a repeat description. The switch calls setTaskEnabled, the delete button calls
 * deleteScheduledTask, and tapping the card hands the task id to onEdit. WEEK_DAY_LABELS is
 * internal and also indexes the weekday chips on the edit screen.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.RepeatType
import com.fenmerel.screenpal_android.data.preference.ScheduledTask
import com.fenmerel.screenpal_android.ui.viewmodel.ScheduledTaskViewModel
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import java.time.Instant
import java.time.ZoneOffset

/** 星期 1..7（周一..周日）的简称资源。 */
internal val WEEK_DAY_LABELS = listOf(
    R.string.week_mon, R.string.week_tue, R.string.week_wed, R.string.week_thu,
    R.string.week_fri, R.string.week_sat, R.string.week_sun,
)

/**
 * 定时任务列表：每项显示指令、时间与重复方式，可开关、删除，点击进入编辑；右下角新建。
 */
@Composable
fun V2ScheduledTasksRoute(
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
) {
    // collectAsState recomposes the list whenever scheduledTasks emits, so toggles and deletes
    // show up as soon as the view model publishes them.
    val viewModel: ScheduledTaskViewModel = viewModel()
    val tasks by viewModel.scheduledTasks.collectAsState()
    Scaffold(
        topBar = { V2ScreenTopBar(title = stringResource(R.string.scheduled_tasks_title), onBack = onBack) },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreate) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_task))
            }
        },
    ) { padding ->
        if (tasks.isEmpty()) {
            // An empty list shows a centred placeholder, and the add button stays available.
            Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.no_scheduled_tasks), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by task id, so a deleted row is removed without disturbing the
                // state of its neighbours.
                items(tasks, key = { it.id }) { task ->
                    Card(modifier = Modifier.fillMaxWidth().clickable { onEdit(task.id) }) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(task.prompt, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "%02d:%02d  ".format(task.hour, task.minute) + repeatDescription(task),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Switch(
                                checked = task.isEnabled,
                                onCheckedChange = { viewModel.setTaskEnabled(task, it) },
                            )
                            IconButton(onClick = { viewModel.deleteScheduledTask(task) }) {
                                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun repeatDescription(task: ScheduledTask): String = when (task.repeatType) {
    // ONCE shows its date at UTC when a timestamp is set, and the plain once label when it is
    // null.
    RepeatType.ONCE -> task.targetTimestamp?.let {
        stringResource(R.string.repeat_desc_once_with_date, Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate().toString())
    } ?: stringResource(R.string.repeat_once)
    RepeatType.DAILY -> stringResource(R.string.repeat_daily)
    RepeatType.WEEKLY -> stringResource(
        R.string.repeat_desc_weekly,
        task.weekDays.filter { it in 1..7 }.map { stringResource(WEEK_DAY_LABELS[it - 1]) }.joinToString("、"),
    )
    RepeatType.WORKDAYS -> stringResource(R.string.repeat_desc_workdays_detail)
    // dayOfMonth is passed as the format argument of the monthly description resource.
    RepeatType.MONTHLY -> stringResource(R.string.repeat_desc_monthly, task.dayOfMonth)
}
