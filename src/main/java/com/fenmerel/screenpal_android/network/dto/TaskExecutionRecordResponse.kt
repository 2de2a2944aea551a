package com.fenmerel.screenpal_android.network.dto

/**
 * 任务执行记录响应
 */
data class TaskExecutionRecordResponse(
    val success: Boolean,
    val message: String?
)
