package com.fenmerel.screenpal_android.core.action

/**
 * 一个动作的执行结果。[finished] 为 true 表示计划声明任务已完成（action_type 为 finish），
 * 此时 [message] 是给用户的结论。
 */
data class ExecuteResult(
    val success: Boolean,
    val message: String,
    val finished: Boolean = false,
)
