/*
 * Starts the recording service only after the guard's checks pass. On a failed accessibility or
 * overlay check it opens the matching settings screen instead, and it never starts recording on
 * any failure.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.util.AccessibilityServiceHelper
import com.fenmerel.screenpal_android.util.OperationCheckFailure
import com.fenmerel.screenpal_android.util.OperationGuard
import com.fenmerel.screenpal_android.util.ToastUtils

internal suspend fun startRecordingWithChecks(
    operationGuard: OperationGuard,
    context: Context,
) {
    // Accessibility and overlay checks are requested by name, and the two leading flags are passed
    // as false.
    val checkResult = operationGuard.checkWithResult(false, false, needAccessibility = true, needOverlayPermission = true)
    if (!checkResult.passed) {
        when (checkResult.failure) {
            OperationCheckFailure.ACCESSIBILITY_NOT_READY ->
                AccessibilityServiceHelper.goToAccessibilitySettings(context)
            OperationCheckFailure.OVERLAY_DENIED -> {
                // Opens the overlay permission screen for this app's own package through a
                // package: URI.
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
            }
            else -> Unit
        }
        // Any failure, whether handled above or not, returns before the service starts or the
        // toast shows.
        return
    }
    RecordingService.start(context)
    ToastUtils.show(context, context.getString(R.string.recording_control_started), Toast.LENGTH_LONG)
}
