/*
 * Shows the cancel text button for voiceprint enrollment, and disables it while a recording or
 * processing step runs. Both flags are shared MutableState, so the button recomposes and
 * re-enables as soon as either one changes.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R

internal class VoiceprintEnrollmentDismissButton(val onDismiss: () -> Unit,
                                                 val isRecording: MutableState<Boolean>,
                                                 val isProcessing: MutableState<Boolean>) {
	@Composable
	operator fun invoke() {
		TextButton(onClick = onDismiss, enabled = !isRecording.value && !isProcessing.value, content = {
			Text(text = stringResource(R.string.cancel))
		})
	}
}
