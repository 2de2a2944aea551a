/*
 * Records one stage of a task's execution for a device, with its prompt and timestamp.
 */
package com.fenmerel.screenpal_android.network.dto

/**
 * Plan, result, error and device details default to null and may be omitted.
 */
data class TaskExecutionRecord(
    val recordId: String,
    val deviceId: String,
    val activationCode: String?,
    val taskId: String,
    val stage: TaskStage,
    val prompt: String,
    val timestamp: Long,
    val planSummary: String? = null,
    val planSubtasks: List<String>? = null,
    val executionSteps: Int? = null,
    val result: String? = null,
    val errorMessage: String? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null
)
