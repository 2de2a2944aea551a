/*
 * Sends task execution records to the backend at three stages: input received, plan completed, and
 * task completed or failed. Each public method gathers its stage's fields, buildRecord adds device
 * ID, timestamp, app version, device model and OS version, and report uploads the result on the
 * shared IO scope. The activation code is left null while building and is filled in only inside
 * the coroutine, after the backend URL and code are read from preferences. Callers return at once,
 * and upload failures are only logged.
 */
package com.fenmerel.screenpal_android.reporting

import android.content.Context
import android.os.Build
import android.util.Log
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.preference.TaskState
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.TaskExecutionRecordRequest
import com.fenmerel.screenpal_android.network.dto.TaskStage
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 任务执行记录上报工具类
 *
 * 自动收集任务信息并上报到后台
 * 支持3个阶段：用户输入、规划完成、任务完成/失败
 */
object TaskExecutionReporter {

    private const val TAG = "TaskExecutionReporter"
    /**
     * SupervisorJob keeps one failed upload from cancelling others in this scope; the scope is
     * never cancelled, so uploads outlive the caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 上报阶段1：用户输入指令
     */
    fun reportInputReceived(context: Context, taskId: String, prompt: String) {
        report(
            context,
            buildRecord(
                context = context,
                taskId = taskId,
                stage = TaskStage.INPUT_RECEIVED,
                prompt = prompt
            )
        )
    }

    /**
     * 上报阶段2：规划完成
     */
    fun reportPlanCompleted(
        context: Context,
        taskId: String,
        prompt: String,
        taskState: TaskState
    ) {
        // Only subtask descriptions are sent; a state with three subtasks yields a list of three
        // strings.
        val planSubtasks = taskState.subtasks.map { it.description }
        report(
            context,
            buildRecord(
                context = context,
                taskId = taskId,
                stage = TaskStage.PLAN_COMPLETED,
                prompt = prompt,
                planSummary = taskState.summary,
                planSubtasks = planSubtasks
            )
        )
    }

    /**
     * 上报阶段3：任务完成
     */
    fun reportTaskCompleted(
        context: Context,
        taskId: String,
        prompt: String,
        taskState: TaskState?,
        executionSteps: Int
    ) {
        // When taskState?.summary is null, result falls back to the fixed text "任务完成", while
        // planSummary below stays null.
        val summary = taskState?.summary ?: "任务完成"
        report(
            context,
            buildRecord(
                context = context,
                taskId = taskId,
                stage = TaskStage.TASK_COMPLETED,
                prompt = prompt,
                planSummary = taskState?.summary,
                planSubtasks = taskState?.subtasks?.map { it.description },
                executionSteps = executionSteps,
                result = summary
            )
        )
    }

    /**
     * 上报阶段3：任务失败
     */
    fun reportTaskFailed(
        context: Context,
        taskId: String,
        prompt: String,
        errorMessage: String,
        taskState: TaskState?,
        executionSteps: Int
    ) {
        // Failure records carry errorMessage and leave result null, the reverse of a completion
        // record.
        report(
            context,
            buildRecord(
                context = context,
                taskId = taskId,
                stage = TaskStage.TASK_FAILED,
                prompt = prompt,
                planSummary = taskState?.summary,
                planSubtasks = taskState?.subtasks?.map { it.description },
                executionSteps = executionSteps,
                errorMessage = errorMessage
            )
        )
    }

    /**
     * 构建上报记录
     */
    private fun buildRecord(
        context: Context,
        taskId: String,
        stage: TaskStage,
        prompt: String,
        planSummary: String? = null,
        planSubtasks: List<String>? = null,
        executionSteps: Int? = null,
        result: String? = null,
        errorMessage: String? = null
    ): TaskExecutionRecordRequest {
        val deviceId = buildDeviceId(context)

        // timestamp is taken here on the caller's thread, so it marks when the stage was reported,
        // not when the upload finished.
        return TaskExecutionRecordRequest(
            deviceId = deviceId,
            activationCode = null,  // 将在 report 中填充
            taskId = taskId,
            stage = stage.value,
            prompt = prompt,
            timestamp = System.currentTimeMillis(),
            planSummary = planSummary,
            planSubtasks = planSubtasks,
            executionSteps = executionSteps,
            result = result,
            errorMessage = errorMessage,
            appVersion = getAppVersion(context),
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE}"
        )
    }

    /**
     * 构建设备ID
     */
    private fun buildDeviceId(context: Context): String {
        return DeviceUtils.getDeviceId(context)
    }

    /**
     * 获取应用版本
     */
    private fun getAppVersion(context: Context): String {
        return try {
            // Any lookup failure is caught below and the version becomes "unknown".
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = pInfo.versionName
            // The result reads like "1.2.0 (12)" for versionName "1.2.0" and versionCode 12.
            val versionCode = pInfo.longVersionCode
            "$versionName ($versionCode)"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * 异步上报记录
     */
    private fun report(context: Context, record: TaskExecutionRecordRequest) {
        // The Job is not kept, so callers cannot wait for or cancel the upload, and records from
        // successive stages run in separate coroutines with no ordering between them.
        scope.launch {
            try {
                // 读取后端地址
                val prefsRepo = PreferencesRepository(context)
                // Blocking reads are acceptable here because this block already runs on
                // Dispatchers.IO.
                val baseUrl = prefsRepo.getBackendBaseUrlSync()

                // 如果后端地址为空，使用默认值
                val finalBaseUrl = if (baseUrl.isBlank()) {
                    "https://backend.example/api"
                } else {
                    baseUrl
                }

                // 使用 BackendClient 上报
                val backendClient = BackendClient(context, finalBaseUrl)

                // 获取激活码
                val activationCode = prefsRepo.getActivationCodeSync()

                // 更新记录中的激活码
                val finalRecord = record.copy(activationCode = activationCode)

                val response = backendClient.uploadTaskExecutionRecord(finalRecord)

                // Success needs both a 2xx HTTP status and a body code of 200; an HTTP 200 with
                // another body code is logged as a failure showing only the HTTP code.
                if (response.isSuccessful && response.body()?.code == 200) {
                    Log.d(TAG, "Task execution record uploaded: stage=${record.stage}, taskId=${record.taskId}")
                } else {
                    Log.w(TAG, "Failed to upload task execution record: ${response.code()}")
                }

            } catch (e: Exception) {
                // Exceptions from preference reads, client setup or the network all end here and
                // are logged, so reporting never throws into the task flow.
                Log.e(TAG, "Error uploading task execution record", e)
            }
        }
    }
}
