/*
 * Works out a ScheduledTask's next run in the device's time zone and books it with AlarmManager as
 * a wake-up alarm, exact when the app may schedule exact alarms. The PendingIntent is keyed by the
 * task id's hash code, so rescheduling replaces the earlier alarm and cancelAlarm finds it. Only
 * one time is booked per call: each later run needs another scheduleNextAlarm call.
 */
package com.fenmerel.screenpal_android.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fenmerel.screenpal_android.data.preference.RepeatType
import com.fenmerel.screenpal_android.data.preference.ScheduledTask
import com.fenmerel.screenpal_android.receiver.TaskAlarmReceiver
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * 定时任务的闹钟：按任务的重复方式算出下一次执行时刻，用 [AlarmManager] 预约，到点由
 * [TaskAlarmReceiver] 接收（带 taskId 与 prompt）。每个任务同一时刻只有一个闹钟。
 */
class TaskScheduler(private val context: Context) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** 预约下一次；已没有下一次（单次任务的时间已过、每周未选日期）时取消旧闹钟。 */
    fun scheduleNextAlarm(task: ScheduledTask) {
        // The current time is read once, so the trigger time is always later than this moment.
        val triggerAt = nextTriggerTime(task, System.currentTimeMillis())
        if (triggerAt == null) {
            cancelAlarm(task.id)
            return
        }
        val pendingIntent = pendingIntent(task.id, task.prompt)
        // From Android S on, exact alarms need the exact-alarm permission, and without it
        // setExactAndAllowWhileIdle throws. The fallback alarm may fire later than triggerAt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }

    fun cancelAlarm(taskId: String) {
        // Matching ignores extras, so an empty prompt still finds the alarm booked with the real
        // prompt.
        alarmManager.cancel(pendingIntent(taskId, ""))
    }

    private fun pendingIntent(taskId: String, prompt: String): PendingIntent {
        val intent = Intent(context, TaskAlarmReceiver::class.java)
            .putExtra("taskId", taskId)
            .putExtra("prompt", prompt)
        // FLAG_UPDATE_CURRENT puts the new extras into an existing intent, so a renamed prompt
        // takes effect. FLAG_IMMUTABLE is required for apps targeting S and later.
        return PendingIntent.getBroadcast(
            context, taskId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        private val WORKDAYS = setOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
        )

        /**
         * 晚于 [now] 的下一次执行时刻（毫秒），没有则为 null。
         * ONCE：targetTimestamp 所在日期（日期选择器给出的 UTC 零点）的 hour:minute，未选日期则为最近一次该时刻；
         * DAILY：最近一次该时刻；WEEKLY：weekDays（1 = 周一 … 7 = 周日）中最近的一天；WORKDAYS：周一至周五；
         * MONTHLY：每月 dayOfMonth 号，当月没有这一天时取当月最后一天。
         */
        fun nextTriggerTime(task: ScheduledTask, now: Long): Long? {
            val zone = ZoneId.systemDefault()
            val current = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
            val time = LocalTime.of(task.hour, task.minute)
            fun at(date: LocalDate) = date.atTime(time).atZone(zone).toInstant().toEpochMilli()
            // Checks today and the next 366 days in order and takes the first matching day whose
            // time is still after now. 367 days cover every weekday and month day, including leap
            // years. Returns null if no day matches, for example WEEKLY with empty weekDays. A
            // DAILY task at 09:00 checked at 10:00 fails today and fires tomorrow at 09:00.
            fun firstDay(matches: (LocalDate) -> Boolean): Long? =
                (0L..366L).asSequence()
                    .map { current.toLocalDate().plusDays(it) }
                    .firstOrNull { matches(it) && at(it) > now }
                    ?.let { at(it) }
            return when (task.repeatType) {
                RepeatType.ONCE -> {
                    val target = task.targetTimestamp
                    if (target == null) firstDay { true }
                    else at(Instant.ofEpochMilli(target).atOffset(ZoneOffset.UTC).toLocalDate()).takeIf { it > now }
                }
                RepeatType.DAILY -> firstDay { true }
                // weekDays uses DayOfWeek values, from 1 for Monday to 7 for Sunday.
                RepeatType.WEEKLY -> firstDay { it.dayOfWeek.value in task.weekDays }
                RepeatType.WORKDAYS -> firstDay { it.dayOfWeek in WORKDAYS }
                // Clamps to the month's length, so dayOfMonth 31 fires on the 30th in 30-day
                // months and on the 28th or 29th in February.
                RepeatType.MONTHLY -> firstDay { it.dayOfMonth == task.dayOfMonth.coerceAtMost(it.lengthOfMonth()) }
            }
        }
    }
}
