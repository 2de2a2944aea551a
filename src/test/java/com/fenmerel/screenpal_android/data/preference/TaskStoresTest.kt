/*
 * Exercises the two stores held on ScreenPalApplication. taskRepository keeps chat tasks with
 * their steps and state, read through tasks.value or by id. scheduledTaskRepository keeps
 * ScheduledTask entries, read through a Flow or by id. Each test writes through add, update or
 * rename calls, reads the results back, and then deletes what it added.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Round trips of the chat history and scheduled-task stores that ScreenPalApplication holds. */
@RunWith(RobolectricTestRunner::class)
class TaskStoresTest {
    private val app = ApplicationProvider.getApplicationContext<ScreenPalApplication>()

    /**
     * After first and then second are added, the list reads second, first, so new tasks go in
     * front. renameTask changes only the prompt. The update of second carries steps and a
     * TaskState whose subtask and summary must survive storage.
     */
    @Test fun chatHistoryKeepsNewestFirstAndUpdatesRenamesAndDeletes() = runBlocking {
        val repo = app.taskRepository
        val first = Task(prompt = "打开设置")
        val second = Task(prompt = "发消息给小明")
        repo.addTask(first)
        repo.addTask(second)
        val state = TaskState(goal = "发消息", subtasks = listOf(Subtask(1, "打开微信")), summary = "已发送")
        repo.updateTask(second.copy(steps = listOf(TaskStep("点击 微信", "{\"action\":\"tap\"}")), state = state))
        repo.renameTask(first.id, "打开系统设置")

        // The list the chat drawer shows is current as soon as each save returns.
        assertEquals(listOf(second.id, first.id), repo.tasks.value.map { it.id })
        assertEquals("打开系统设置", repo.tasks.value.last().prompt)
        // getTaskById gives null for unknown ids, and the delete checks below rely on that; the !!
        // here fails the test if the updated task is missing.
        val stored = repo.getTaskById(second.id)!!
        assertEquals("点击 微信", stored.steps.single().description)
        assertEquals("打开微信", stored.state!!.subtasks.single().description)
        assertEquals("已发送", stored.state!!.summary)

        // deleteTasks takes a set of ids and deleteTask a single id; each is checked by the id
        // reading back as null.
        repo.deleteTasks(setOf(second.id))
        assertNull(repo.getTaskById(second.id))
        repo.deleteTask(first.id)
        assertNull(repo.getTaskById(first.id))
    }

    /**
     * Scheduled tasks keep insertion order, weekly before once. A reloaded task equals the one
     * added, so every field, weekDays [1, 5] included, round-trips.
     */
    @Test fun scheduledTaskRoundTripAndOnceTaskDisabled() = runBlocking {
        val repo = app.scheduledTaskRepository
        val weekly = ScheduledTask(prompt = "查天气", hour = 7, minute = 30, repeatType = RepeatType.WEEKLY, weekDays = listOf(1, 5))
        val once = ScheduledTask(prompt = "提醒开会", hour = 14, minute = 0, repeatType = RepeatType.ONCE, targetTimestamp = 1_900_000_000_000L)
        repo.addScheduledTask(weekly)
        repo.addScheduledTask(once)
        assertEquals(listOf(weekly.id, once.id), repo.scheduledTasks.first().map { it.id })
        assertEquals(weekly, repo.getTaskById(weekly.id))

        // What TaskAlarmReceiver does after a ONCE task ran.
        val loaded = repo.getTaskById(once.id)!!
        // isEnabled is mutable, so the loaded object is changed in place and written back. The
        // reread shows that repeatType and targetTimestamp are kept while only the flag changes.
        loaded.isEnabled = false
        repo.updateScheduledTask(loaded)
        val reread = repo.getTaskById(once.id)!!
        assertFalse(reread.isEnabled)
        assertEquals(RepeatType.ONCE, reread.repeatType)
        assertEquals(1_900_000_000_000L, reread.targetTimestamp)

        repo.deleteScheduledTask(weekly.id)
        assertNull(repo.getTaskById(weekly.id))
        // Removing both entries leaves none of this test's scheduled tasks in the store.
        repo.deleteScheduledTask(once.id)
    }
}
