/*
 * Names four task stages, each paired with its lowercase snake_case string value.
 */
package com.fenmerel.screenpal_android.network.dto

/**
 * 任务阶段常量
 */
enum class TaskStage(val value: String) {
    INPUT_RECEIVED("input_received"),
    PLAN_COMPLETED("plan_completed"),
    TASK_COMPLETED("task_completed"),
    TASK_FAILED("task_failed")
}
