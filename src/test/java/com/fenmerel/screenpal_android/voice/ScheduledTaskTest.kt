/*
 * Exercises TaskScheduler at three levels. A weekly task is entered on the edit screen and the
 * alarm it books is checked. nextTriggerTime is tried for each repeat type from a fixed Friday
 * morning. Alarms are fired through the shadow AlarmManager. Every booked alarm's PendingIntent
 * carries the task id as its taskId extra, and the tests use that to find a task's alarm. A fired
 * alarm must start a chat task with the prompt and then either book the next alarm or disable a
 * one-off task.
 */
package com.fenmerel.screenpal_android.voice

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.RepeatType
import com.fenmerel.screenpal_android.data.preference.ScheduledTask
import com.fenmerel.screenpal_android.manager.TaskScheduler
import com.fenmerel.screenpal_android.testing.appComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/** J7: scheduled tasks saved from the edit screen book their alarm; a fired alarm runs the prompt. */
@RunWith(RobolectricTestRunner::class)
class ScheduledTaskTest {
    @get:Rule val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    /**
     * Read through a getter, so each access goes back to the alarm service's shadow.
     */
    private val alarms: ShadowAlarmManager
        get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Reads the stored tasks synchronously from the repository.
     */
    private fun tasks() = runBlocking { app.scheduledTaskRepository.getAllScheduledTasks() }

    @Test fun weeklyTaskSavedFromTheEditScreenBooksItsNextWeekday() {
        val driver = launchChat(compose)
        driver.tap("历史记录")
        driver.click("定时任务")
        driver.waitFor("还没有定时任务")
        driver.tap("新建任务")
        // The prompt field is found by its label text among the nodes that accept text input.
        compose.onNode(hasSetTextAction() and hasText("任务指令")).performTextInput("打开微信")
        compose.onNodeWithText("每周").performClick()
        compose.onNodeWithText("周三").performClick()
        compose.onNodeWithText("周五").performClick()
        driver.tap("保存")
        // back on the list, which shows the new task
        driver.waitFor("每周 周三、周五")
        val task = tasks().single()
        // Weekday numbers put Monday at 1, so the chosen Wednesday and Friday are stored as 3 and
        // 5.
        assertEquals("打开微信" to listOf(3, 5), task.prompt to task.weekDays)
        // Exactly one alarm exists: a weekly task books only its nearest chosen day, not one alarm
        // per day.
        val alarm = alarms.scheduledAlarms.single()
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtMs), ZoneId.systemDefault())
        assertTrue(at.dayOfWeek in setOf(DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY))
        assertEquals(task.hour to task.minute, at.hour to at.minute)
        // the earliest such moment: within the next week (at most 4 days away when both days count)
        assertTrue(at.isAfter(LocalDateTime.now()) && at.isBefore(LocalDateTime.now().plusDays(5)))
        // The alarm's intent names the task it belongs to.
        assertEquals(task.id, shadowOf(alarm.operation).savedIntent.getStringExtra("taskId"))
    }

    @Test fun nextTriggerFollowsEachRepeatRule() {
        val zone = ZoneId.systemDefault()
        // Epoch millis of a local date and time in the system zone, the same zone the expected
        // triggers use.
        fun ms(date: LocalDate, h: Int, m: Int) = date.atTime(h, m).atZone(zone).toInstant().toEpochMilli()
        val friday = LocalDate.of(2025, 1, 31)
        // Every case below is computed from 10:00 on this Friday.
        val now = ms(friday, 10, 0)
        fun next(task: ScheduledTask) = TaskScheduler.nextTriggerTime(task, now)

        // With the default repeat type, a time still ahead today fires today. A time already past,
        // such as 09:00 when it is 10:00, moves to tomorrow.
        assertEquals(ms(friday, 11, 30), next(ScheduledTask(prompt = "p", hour = 11, minute = 30)))
        assertEquals(ms(friday.plusDays(1), 9, 0), next(ScheduledTask(prompt = "p", hour = 9, minute = 0)))
        // 09:00 has already passed on Friday, and workdays skip Saturday and Sunday, so the
        // trigger lands on Monday.
        assertEquals(ms(LocalDate.of(2025, 2, 3), 9, 0),
            next(ScheduledTask(prompt = "p", hour = 9, minute = 0, repeatType = RepeatType.WORKDAYS)))
        // Day 3 is the coming Wednesday, five days later.
        assertEquals(ms(LocalDate.of(2025, 2, 5), 9, 0),
            next(ScheduledTask(prompt = "p", hour = 9, minute = 0, repeatType = RepeatType.WEEKLY, weekDays = listOf(3))))
        // A weekly task with no days chosen has no next trigger.
        assertNull(next(ScheduledTask(prompt = "p", hour = 9, minute = 0, repeatType = RepeatType.WEEKLY)))
        // a month without the 31st runs on its last day; the 31st itself has passed at 09:00
        assertEquals(ms(LocalDate.of(2025, 2, 28), 9, 0),
            next(ScheduledTask(prompt = "p", hour = 9, minute = 0, repeatType = RepeatType.MONTHLY, dayOfMonth = 31)))
        // The target date is given as midnight UTC, while the hour and minute are applied in the
        // system zone.
        val dateMillis = LocalDate.of(2025, 2, 10).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        assertEquals(ms(LocalDate.of(2025, 2, 10), 8, 15),
            next(ScheduledTask(prompt = "p", hour = 8, minute = 15, repeatType = RepeatType.ONCE, targetTimestamp = dateMillis)))
        val pastMillis = LocalDate.of(2025, 1, 30).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        // A one-off date already behind now yields null.
        assertNull(next(ScheduledTask(prompt = "p", hour = 8, minute = 15, repeatType = RepeatType.ONCE, targetTimestamp = pastMillis)))
    }

    @Test fun firedAlarmRunsThePromptThenBooksTheNextOrDisablesAOnceTask() {
        val scheduler = TaskScheduler(app)
        val daily = ScheduledTask(prompt = "每天看天气", hour = 7, minute = 0)
        val once = ScheduledTask(prompt = "提醒我开会", hour = 23, minute = 59, repeatType = RepeatType.ONCE)
        runBlocking {
            app.scheduledTaskRepository.addScheduledTask(daily)
            app.scheduledTaskRepository.addScheduledTask(once)
        }
        // The alarms are booked straight through the scheduler, without the edit screen, so both
        // show up in the shadow list.
        scheduler.scheduleNextAlarm(daily)
        scheduler.scheduleNextAlarm(once)
        assertEquals(2, alarms.scheduledAlarms.size)

        val dailyAlarm = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("taskId") == daily.id }
        alarms.fireAlarm(dailyAlarm)
        compose.waitUntil(10_000) {
            // The main looper is idled on every poll so the fired PendingIntent and the work it
            // posts can run.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Done when the prompt has started a chat task and a new alarm is booked under the
            // same task id.
            app.taskRepository.tasks.value.any { it.prompt == "每天看天气" } &&
                alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getStringExtra("taskId") == daily.id }
        }
        // A repeating task stays enabled after it fires.
        assertTrue(tasks().first { it.id == daily.id }.isEnabled)

        val onceAlarm = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("taskId") == once.id }
        alarms.fireAlarm(onceAlarm)
        // A one-off task is disabled once it fires. Its prompt still runs, and no alarm is left
        // for it.
        compose.waitUntil(10_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); !tasks().first { it.id == once.id }.isEnabled }
        assertTrue(app.taskRepository.tasks.value.any { it.prompt == "提醒我开会" })
        assertFalse(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getStringExtra("taskId") == once.id })
    }
}
