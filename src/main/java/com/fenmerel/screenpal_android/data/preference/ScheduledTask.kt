package com.fenmerel.screenpal_android.data.preference

import java.util.UUID

/**
 * 定时任务：到点后以 [prompt] 启动一次对话任务。
 *
 * @property weekDays WEEKLY 时选中的星期（1 = 周一 … 7 = 周日）
 * @property dayOfMonth MONTHLY 时的日期
 * @property targetTimestamp ONCE 时的执行时刻（毫秒），其它重复方式为 null
 * @property isEnabled 关闭后不再预约闹钟；单次任务执行后会被关闭
 */
data class ScheduledTask(
    val id: String = UUID.randomUUID().toString(),
    val prompt: String,
    val hour: Int,
    val minute: Int,
    val repeatType: RepeatType = RepeatType.DAILY,
    val weekDays: List<Int> = emptyList(),
    val dayOfMonth: Int = 1,
    val targetTimestamp: Long? = null,
    var isEnabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
