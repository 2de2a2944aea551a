/*
 * Starts screen recording only after the guard confirms accessibility and overlay readiness. On
 * failure, the user is sent to the settings page that matches the reported failure, and recording
 * is not started. On success, the recording service starts and a long toast confirms it.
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

/** Checks accessibility and overlay readiness, opens the matching settings on failure, else starts recording. */
internal class InstructionCreationScreenStartRecording(
    private val operationGuard: OperationGuard,
    private val context: Context,
) {

    suspend fun run() {
        // Network and backend checks are turned off here, so only the accessibility service and
        // the overlay permission have to pass.
        val gate =
            operationGuard.checkWithResult(
                needNetwork = false,
                needBackend = false,
                needAccessibility = true,
                needOverlayPermission = true,
            )
        if (!gate.passed) {
            // Any other failure returns without opening a settings page.
            when (gate.failure) {
                OperationCheckFailure.ACCESSIBILITY_NOT_READY ->
                    AccessibilityServiceHelper.goToAccessibilitySettings(context)

                // The package URI opens the overlay permission page for this app rather than the
                // general list.
                OperationCheckFailure.OVERLAY_DENIED -> {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}"),
                        )
                    )
                }

                else -> {}
            }
            // Returning here means a failed check never reaches RecordingService.start.
            return
        }
        RecordingService.start(context)
        ToastUtils.show(context, context.getString(R.string.recording_control_started), Toast.LENGTH_LONG)
    }
}
