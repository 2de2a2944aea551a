/*
 * Renders the legacy task history list, one card per task, and a task detail view with its note,
 * planning and step sections. TaskListScreen collects the view model's task flow and ties the
 * wakeup listener to the lifecycle: it registers on resume and unregisters on pause. Both lazy
 * lists feed items by index through helper classes that supply keys, content types and item
 * content. History rows are keyed by task id, while detail steps are keyed by their index. The
 * running flag, progress text and stop action come from the caller, not from the view model.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.data.preference.TaskState
import com.fenmerel.screenpal_android.data.preference.TaskStep
import com.fenmerel.screenpal_android.ui.viewmodel.TaskViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 旧版首页：任务历史（最新的在前），点开看详情。任务执行中顶部显示进度和停止按钮；
 * 页面可见时监听唤醒词（见 [TaskViewModel.registerWakeupListener]）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskListScreen(
    title: String,
    onTaskClick: (Task) -> Unit,
    isRunning: Boolean,
    progressMessage: String,
    onStopTask: () -> Unit,
    viewModel: TaskViewModel = viewModel()
) {
    // collectAsState recomposes the screen each time the tasks flow emits a new list.
    val tasks by viewModel.tasks.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on both the owner and the view model, so a change in either disposes the
    // old observer and attaches a new one.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.registerWakeupListener()
                Lifecycle.Event.ON_PAUSE -> viewModel.unregisterWakeupListener()
                else -> Unit
            }
        }
        // A lifecycle observer added while the owner is already resumed is brought up to the
        // current state, so it receives ON_RESUME and registers the listener right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect must end with a DisposableEffectResult; this one is built from the same
        // owner, observer and view model that were used to register.
        TaskListScreenObserverDisposable(lifecycleOwner, observer, viewModel)
    }
    Scaffold(topBar = { TopAppBar(title = { Text(title) }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The progress bar and the stop button appear only while the caller reports a running
            // task. A blank progressMessage falls back to the default text.
            if (isRunning) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(progressMessage.ifBlank { "任务执行中…" }, Modifier.weight(1f))
                    TextButton(onClick = onStopTask) { Text("停止任务") }
                }
            }
            // The empty hint sits above the LazyColumn, which is still composed but has zero
            // items.
            if (tasks.isEmpty()) {
                Text("暂无任务，在对话中发出的指令会显示在这里", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by task id, and LazyColumn requires those keys to be unique, so
                // two tasks with the same id would break the list. Keying by id also lets rows
                // keep their state when the list reorders.
                items(
                    tasks.size,
                    key = TaskListScreenItemKey<Task>({ it.id }, tasks),
                    contentType = TaskListScreenContentType(TaskListScreenNullContentType, tasks)
                ) { index ->
                    TaskListScreenItemContent(tasks, onTaskClick, viewModel).invoke(this, index)
                }
            }
        }
    }
}

/** 任务列表中的一项：指令、时间和步骤数，右侧删除。 */
@Composable
fun TaskItem(task: Task, onClick: () -> Unit, onDelete: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.prompt, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The date pattern is applied with the device locale to createdAt, which is read
                // as epoch milliseconds. The suffix is the step count, so a task with 5 steps ends
                // in "· 5 步".
                Text(
                    "${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(task.createdAt))} · ${task.steps.size} 步",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Delete has its own button, separate from the card's onClick, so removing a task
            // doesn't open its details.
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除任务") }
        }
    }
}

/** 任务详情：指令、备注、规划的子任务和执行步骤；可保存为指令集。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailScreen(task: Task, onBack: () -> Unit, onSaveAsInstruction: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("任务详情") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = { TextButton(onClick = onSaveAsInstruction) { Text("保存为指令集") } }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp)) {
            item {
                Text(task.prompt, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
            }
            // Each section is a helper object invoked with the item's LazyItemScope as receiver.
            item { TaskNoteCard(task)(this) }
            item { TaskSubtasksSection(task)(this) }
            item { TaskStepsHeaderItem(task)(this) }
            // Steps are keyed by position, so the keys stay unique, but every later step's key
            // shifts when a step is inserted before it.
            items(
                task.steps.size,
                key = TaskStepItemKey({ index, _ -> index }, task.steps),
                contentType = TaskStepContentType(task.steps)
            ) { index ->
                TaskStepItemContent(task.steps)(this, index)
            }
        }
    }
}

/** 规划的子任务及其状态。 */
@Composable
fun PlanningSection(state: TaskState?) {
    Column(Modifier.padding(bottom = 16.dp)) {
        Text("任务规划", style = MaterialTheme.typography.titleSmall)
        // A null state or null subtasks list leaves only the heading. Each subtask is shown as
        // "id. description（status）".
        state?.subtasks?.forEach { subtask ->
            Text("${subtask.id}. ${subtask.description}（${subtask.status}）", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 一个执行步骤：序号、说明，失败的步骤标出。 */
@Composable
fun TaskStepItem(number: Int, step: TaskStep) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The number comes from the caller, and the badge text is drawn by TaskStepBadge inside
        // the Badge's scope.
        Badge { TaskStepBadge(number)(this) }
        Spacer(Modifier.width(8.dp))
        Text(step.description, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The failure label appears only when success is false; successful steps show no status.
        if (!step.success) Text("失败", color = MaterialTheme.colorScheme.error)
    }
}
