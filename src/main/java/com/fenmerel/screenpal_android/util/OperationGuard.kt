/*
 * Offers three styles of pre-operation checks. check uses flags supplied by the caller and shows a
 * Toast on the first failure. checkWithResult reads system state and preferences itself and
 * returns the first failure without showing anything. guard runs an action only when the
 * accessibility service is connected and overlay permission is granted, and shows a Toast
 * otherwise. Only checkWithResult reads preferences, through preferencesRepository.
 */
package com.fenmerel.screenpal_android.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import kotlinx.coroutines.flow.first

/**
 * 操作前置检查：执行任务、开启唤醒、开始录制等操作前，确认所需的激活、权限、服务与任务状态。
 */
class OperationGuard(private val context: Context) {

    /**
     * Used only by checkWithResult's backend and audio-key checks.
     */
    private val preferencesRepository = PreferencesRepository(context)

    /**
     * 按当前状态判断操作能否进行，不能时用 Toast 说明原因并返回 false。依次检查：
     * 1. 需要 AI 或唤醒（[allowAI]、[requireWakeup]）的操作要求设备已激活（[isActivated]）；
     * 2. 需要 AI 的操作在传入了 [hasApiKey] 时要求它不为空；
     * 3. 有任务正在执行（[isTaskRunning]）且它没有在等用户（方案待确认 [isPlanReady]、
     *    等待步骤确认、等待用户回复、等待目标确认）时，不能再开始新的操作。
     */
    suspend fun check(
        allowAI: Boolean = false,
        requireWakeup: Boolean = false,
        hasApiKey: String? = null,
        isActivated: Boolean = false,
        isTaskRunning: Boolean = false,
        isPlanReady: Boolean = false,
        awaitingStepApproval: Boolean = false,
        awaitingUserReply: Boolean = false,
        awaitingGoalApproval: Boolean = false,
    ): Boolean {
        // Steps return at the first failure, so only one Toast is ever shown per call.
        if ((allowAI || requireWakeup) && !isActivated) {
            ToastUtils.show(context, context.getString(R.string.please_activate_first))
            return false
        }
        // A null hasApiKey means the caller supplied no key, and the check is skipped. An empty or
        // blank string fails: for example, allowAI true, isActivated true and hasApiKey "" shows
        // api_key_not_set.
        if (allowAI && hasApiKey != null && hasApiKey.isBlank()) {
            ToastUtils.show(context, context.getString(R.string.api_key_not_set))
            return false
        }
        // Any waiting flag lifts the block. For example, isTaskRunning true with awaitingUserReply
        // true passes.
        val waitingForUser = isPlanReady || awaitingStepApproval || awaitingUserReply || awaitingGoalApproval
        if (isTaskRunning && !waitingForUser) {
            ToastUtils.show(context, context.getString(R.string.task_running))
            return false
        }
        return true
    }

    /**
     * 检查操作需要的环境，返回第一个没通过的检查（不提示用户，由调用方处理）。
     * 检查顺序：网络、后端地址、无障碍服务、悬浮窗权限、录音权限、语音识别 API Key；
     * 需要录音时默认还要求有语音识别可用的 API Key（ASR Key 或大模型 API Key），
     * [allowMissingAudioKeyForRecording] 为 true 时不要求。
     */
    suspend fun checkWithResult(
        needNetwork: Boolean = false,
        needBackend: Boolean = false,
        needAccessibility: Boolean = false,
        needOverlayPermission: Boolean = false,
        needRecordAudioPermission: Boolean = false,
        allowMissingAudioKeyForRecording: Boolean = false,
    ): OperationCheckResult {
        // when stops at the first true branch, so later checks, including preference reads, do not
        // run. For example, needNetwork and needRecordAudioPermission with no network return
        // NETWORK_UNAVAILABLE without checking the microphone.
        val failure = when {
            needNetwork && !isNetworkAvailable() -> OperationCheckFailure.NETWORK_UNAVAILABLE
            needBackend && !isBackendConfigured() -> OperationCheckFailure.BACKEND_NOT_CONFIGURED
            needAccessibility && !AccessibilityServiceHelper.isServiceRunning() ->
                OperationCheckFailure.ACCESSIBILITY_NOT_READY
            needOverlayPermission && !Settings.canDrawOverlays(context) -> OperationCheckFailure.OVERLAY_DENIED
            needRecordAudioPermission && !isRecordAudioGranted() -> OperationCheckFailure.RECORD_AUDIO_DENIED
            // This branch is reached only when the record permission is already granted, so a
            // missing key is reported only after permission.
            needRecordAudioPermission && !allowMissingAudioKeyForRecording && !hasAudioKey() ->
                OperationCheckFailure.AUDIO_KEY_MISSING
            else -> null
        }
        if (failure != null) Log.w(TAG, "checkWithResult failed: $failure")
        return OperationCheckResult(passed = failure == null, failure = failure)
    }

    /**
     * 需要操作屏幕的操作（如 FLOAT_RECORD 悬浮录制）：无障碍服务已连接且有悬浮窗权限时执行 [action]，
     * 否则用 Toast 提示缺少什么，不执行。
     */
    fun guard(operation: String, action: () -> Unit) {
        // Accessibility is checked first, so when both requirements are missing only the
        // accessibility Toast appears.
        when {
            !AccessibilityServiceHelper.isServiceRunning() -> {
                Log.w(TAG, "$operation blocked: accessibility not ready")
                ToastUtils.show(context, context.getString(R.string.accessibility_service_not_ready))
            }
            !Settings.canDrawOverlays(context) -> {
                Log.w(TAG, "$operation blocked: overlay denied")
                ToastUtils.show(context, context.getString(R.string.floating_permission_request))
            }
            else -> action()
        }
    }

    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // A network that reports connected passes; reaching the internet is not verified.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** 未设置时使用内置默认地址，视为可用；设置了就必须是 http(s) 地址。 */
    private suspend fun isBackendConfigured(): Boolean {
        val url = preferencesRepository.getBackendBaseUrlSync().trim()
        return url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")
    }

    /** 语音识别用专门的 ASR Key；没有时复用大模型的 API Key。 */
    private suspend fun hasAudioKey(): Boolean =
        !preferencesRepository.asrApiKey.first().isNullOrBlank() ||
            !preferencesRepository.apiKey.first().isNullOrBlank()

    /**
     * Compares the RECORD_AUDIO runtime permission against PERMISSION_GRANTED.
     */
    private fun isRecordAudioGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "OperationGuard"
    }
}
