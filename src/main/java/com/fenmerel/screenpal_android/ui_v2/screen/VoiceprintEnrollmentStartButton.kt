/*
 * Builds the button that starts each voiceprint enrollment recording step, and its label changes
 * after the third step. A click hands every state holder, the feature list and the callbacks to
 * startRecording. The button itself only reads isRecording, isProcessing and currentStep, to
 * decide whether it is enabled and which label it shows.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.core.voice.VoiceprintManager
import kotlinx.coroutines.CoroutineScope

/**
 * isModelReady is a plain Boolean captured at construction, so the button only sees the model
 * become ready through a new instance. The other flags are MutableState and are read live.
 */
internal class VoiceprintEnrollmentStartButton(val isModelReady: Boolean,
                                               val context: Context,
                                               val scope: CoroutineScope,
                                               val voiceprintManager: VoiceprintManager,
                                               val recordedFeatures: MutableList<FloatArray>,
                                               val wakeWord: String,
                                               val onComplete: () -> Unit,
                                               val isRecording: MutableState<Boolean>,
                                               val errorMessage: MutableState<String?>,
                                               val currentAmplitude: MutableFloatState,
                                               val currentStep: MutableIntState,
                                               val isProcessing: MutableState<Boolean>) {
	@Composable
	operator fun invoke() {
		// The button is enabled only when nothing is recording or processing and the model is
		// ready, so a click cannot start a second recording on top of a running one.
		Button(onClick = { startRecording(isModelReady, context, scope, isRecording, errorMessage, currentAmplitude, voiceprintManager, recordedFeatures, wakeWord, onComplete, currentStep, isProcessing) }, enabled = !isRecording.value && !isProcessing.value && isModelReady, content = {
			// Steps 0..2 still record samples; after the third one the button finishes enrollment.
			Text(text = if (currentStep.intValue < 3) stringResource(R.string.voiceprint_start_recording) else stringResource(R.string.finish))
		})
	}
}
