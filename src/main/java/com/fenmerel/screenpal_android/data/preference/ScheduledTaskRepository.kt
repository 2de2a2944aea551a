/*
 * Keeps every scheduled task as one JSON array in the task DataStore and rebuilds the list from
 * that string on each read. Each change decodes the stored list, applies a transform and writes
 * the re-encoded result inside a single edit, so the list keeps insertion order and the whole
 * string is rewritten each time.
 */
package com.fenmerel.screenpal_android.data.preference

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 定时任务仓库（ScreenPalApplication.scheduledTaskRepository），按创建先后排列。
 */
class ScheduledTaskRepository(context: Context) {

    private val dataStore = context.applicationContext.taskDataStore
    private val gson = Gson()
    /**
     * The anonymous subclass keeps the element type List<ScheduledTask>, so Gson builds
     * ScheduledTask objects rather than maps.
     */
    private val listType = object : TypeToken<List<ScheduledTask>>() {}.type

    /** 全部定时任务；保存后重新发出。 */
    val scheduledTasks: Flow<List<ScheduledTask>> = dataStore.data.map { parse(it[PreferenceKeys.SCHEDULED_TASKS]) }

    suspend fun getAllScheduledTasks(): List<ScheduledTask> = scheduledTasks.first()

    suspend fun getTaskById(id: String): ScheduledTask? = scheduledTasks.first().firstOrNull { it.id == id }

    /**
     * Any task with the same id is dropped before appending, so adding an existing id replaces
     * that task and moves it to the end, and ids never repeat.
     */
    suspend fun addScheduledTask(task: ScheduledTask) = edit { list -> list.filterNot { it.id == task.id } + task }

    /** 按 id 替换；没有这个任务时不做任何事。 */
    suspend fun updateScheduledTask(task: ScheduledTask) = edit { list ->
        list.map { if (it.id == task.id) task.copy() else it }
    }

    suspend fun deleteScheduledTask(id: String) = edit { list -> list.filterNot { it.id == id } }

    private suspend fun edit(transform: (List<ScheduledTask>) -> List<ScheduledTask>) {
        // The list is decoded from prefs inside the transaction, not from the flow, so each of
        // several concurrent edits starts from the previous one's result.
        dataStore.edit { prefs ->
            prefs[PreferenceKeys.SCHEDULED_TASKS] = gson.toJson(transform(parse(prefs[PreferenceKeys.SCHEDULED_TASKS])))
        }
    }

    private fun parse(json: String?): List<ScheduledTask> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            // Malformed text reads as an empty list, and the next edit then writes its transformed
            // list over the stored text.
            gson.fromJson<List<ScheduledTask>>(json, listType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
