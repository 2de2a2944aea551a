package com.fenmerel.screenpal_android.network.dto

/**
 * 任务执行记录请求
 */
data class TaskExecutionRecordRequest(
    val deviceId: String,
    val activationCode: String?,
    val taskId: String,
    val stage: String, // input_received, plan_completed, task_completed, task_failed
    val prompt: String,
    val timestamp: Long,
    // 计划完成字段
    val planSummary: String? = null,
    val planSubtasks: List<String>? = null,
    // 任务完成字段
    val executionSteps: Int? = null,
    val result: String? = null,
    // 任务失败字段
    val errorMessage: String? = null,
    // 设备信息
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null
)
