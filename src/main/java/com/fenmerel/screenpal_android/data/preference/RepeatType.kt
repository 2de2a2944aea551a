package com.fenmerel.screenpal_android.data.preference

/**
 * 定时任务的重复方式。
 */
enum class RepeatType {
    /** 只执行一次（在 targetTimestamp 指定的时间） */
    ONCE,
    /** 每天 */
    DAILY,
    /** 每周选中的几天（weekDays） */
    WEEKLY,
    /** 周一至周五 */
    WORKDAYS,
    /** 每月的 dayOfMonth 号 */
    MONTHLY
}
