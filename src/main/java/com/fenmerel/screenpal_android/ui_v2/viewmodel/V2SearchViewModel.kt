/*
 * Searches history tasks with a debounce over the repository's current task list. Each updateQuery
 * call cancels the previous job and starts one that waits 300 ms, so only the last change in a
 * burst of typing actually searches. isSearching turns on immediately for a non-blank query and
 * turns off when the job completes.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.ui_v2.search.TaskSearchResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 搜索历史任务：输入停顿 300 ms 后在指令、结论和步骤里查找（不区分大小写），最新的在前。
 */
class V2SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as ScreenPalApplication
    private val _uiState = MutableStateFlow(V2SearchUiState())
    val uiState: StateFlow<V2SearchUiState> = _uiState.asStateFlow()
    private var searchJob: Job? = null

    fun updateQuery(query: String) {
        _uiState.value = _uiState.value.copy(query = query, isSearching = query.isNotBlank())
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Cancelling during this delay drops the pending search, so a superseded query never
            // writes results.
            delay(300)
            // A blank query yields empty results. Otherwise the search reads a snapshot of
            // tasks.value, so results do not refresh when tasks change later.
            val results = if (query.isBlank()) emptyList() else search(query.trim(), app.taskRepository.tasks.value)
            _uiState.value = _uiState.value.copy(isSearching = false, results = results)
        }
    }

    /** 在聊天页打开任务。 */
    fun openTask(taskId: String) = app.agentRuntime.openTask(taskId)

    /**
     * Results keep repository order. The snippet is the note when the prompt or the note matches,
     * and the note may be empty. Otherwise it is the first matching step description, and a task
     * with no match is dropped. For example, "wifi" found only in one step description gives that
     * description as the snippet.
     */
    private fun search(query: String, tasks: List<Task>): List<TaskSearchResult> = tasks.mapNotNull { task ->
        val note = task.state?.note.orEmpty()
        val snippet = when {
            task.prompt.contains(query, ignoreCase = true) -> note
            note.contains(query, ignoreCase = true) -> note
            else -> task.steps.firstOrNull { it.description.contains(query, ignoreCase = true) }?.description
                ?: return@mapNotNull null
        }
        TaskSearchResult(task.id, task.prompt, snippet, task.createdAt)
    }
}
