/*
 * Keeps the chat-history tasks as one JSON list in a DataStore preference, newest first. A
 * background collector copies every stored value into the tasks StateFlow. Every write goes
 * through edit, which reads the stored list, applies a transform, writes the JSON back and then
 * publishes the saved result. Missing or unparsable JSON reads as an empty list, so an edit on
 * such a value starts from an empty list.
 */
package com.fenmerel.screenpal_android.data.preference

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 任务存储（聊天历史与定时任务，各存为一个 JSON 列表），进程内一个。 */
internal val Context.taskDataStore: DataStore<Preferences> get() = preferencesStore("tasks")

/**
 * 任务仓库（ScreenPalApplication.taskRepository）：聊天历史中的任务，最新的在前。
 */
class TaskRepository(context: Context) {

    private val dataStore = context.applicationContext.taskDataStore
    private val gson = Gson()
    // The TypeToken keeps the element type of List<Task>, which Gson needs to build Task objects
    // rather than maps.
    private val listType = object : TypeToken<List<Task>>() {}.type
    // SupervisorJob keeps a failure in one launched coroutine from cancelling the scope. IO fits
    // the disk reads done by the collector.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _tasks = MutableStateFlow<List<Task>>(emptyList())

    /** 全部任务，最新的在前；每次保存返回时已是保存后的列表。 */
    val tasks: StateFlow<List<Task>> = _tasks.asStateFlow()

    init {
        // Runs for the repository's lifetime and replaces the list on every emission of the store.
        // Until the first emission, tasks is an empty list.
        scope.launch { dataStore.data.collect { _tasks.value = parse(it[PreferenceKeys.TASKS]) } }
    }

    // Reads the store itself rather than _tasks, so the result is correct even before the
    // collector's first emission.
    suspend fun getTaskById(id: String): Task? =
        parse(dataStore.data.first()[PreferenceKeys.TASKS]).firstOrNull { it.id == id }

    /** 新任务放在最前面。 */
    suspend fun addTask(task: Task) = edit { list -> listOf(task) + list.filterNot { it.id == task.id } }

    /** 按 id 替换任务；没有这个任务时当作新任务加在最前面。 */
    suspend fun updateTask(task: Task) = edit { list ->
        if (list.any { it.id == task.id }) list.map { if (it.id == task.id) task else it } else listOf(task) + list
    }

    // An unknown id leaves the list as it was, but the JSON is still rewritten.
    suspend fun renameTask(id: String, newPrompt: String) = edit { list ->
        list.map { if (it.id == id) it.copy(prompt = newPrompt) else it }
    }

    suspend fun deleteTask(id: String) = edit { list -> list.filterNot { it.id == id } }

    suspend fun deleteTasks(ids: Set<String>) = edit { list -> list.filterNot { it.id in ids } }

    // The transform runs inside DataStore's edit, which runs one read-modify-write at a time. Two
    // concurrent addTask calls therefore both survive.
    private suspend fun edit(transform: (List<Task>) -> List<Task>) {
        val saved = dataStore.edit { prefs ->
            prefs[PreferenceKeys.TASKS] = gson.toJson(transform(parse(prefs[PreferenceKeys.TASKS])))
        }
        // Publishing from the saved preferences makes tasks show the write as soon as edit
        // returns. The collector later sets an equal list.
        _tasks.value = parse(saved[PreferenceKeys.TASKS])
    }

    private fun parse(json: String?): List<Task> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            // The ?: emptyList covers JSON that decodes to null, such as the literal null.
            gson.fromJson<List<Task>>(json, listType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
