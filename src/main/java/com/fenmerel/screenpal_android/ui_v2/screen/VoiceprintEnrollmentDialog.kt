package com.fenmerel.screenpal_android.ui_v2.screen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.core.voice.VoiceprintManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/** 每段样本录音时长（毫秒）。 */
private const val SAMPLE_DURATION_MS = 2500

/**
 * 声纹注册：依次录三段说唤醒词的样本，全部录完后“完成”把三段特征合成声纹保存，然后回调 [onComplete]。
 */
@Composable
fun VoiceprintEnrollmentDialog(
    wakeWord: String,
    onComplete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val voiceprintManager = remember(context) { VoiceprintManager(context) }
    val recordedFeatures = remember { mutableListOf<FloatArray>() }
    val isRecording = remember { mutableStateOf(false) }
    val isProcessing = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val currentAmplitude = remember { mutableFloatStateOf(0f) }
    val currentStep = remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = { if (!isRecording.value && !isProcessing.value) onDismiss() },
        title = { Text(stringResource(R.string.voiceprint_enroll_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.voiceprint_enroll_instruction))
                Text(stringResource(R.string.voiceprint_say_wake_word, wakeWord), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.voiceprint_recording_step, minOf(currentStep.intValue + 1, 3), 3))
                when {
                    isRecording.value -> {
                        Text(stringResource(R.string.voiceprint_recording))
                        LinearProgressIndicator(progress = { currentAmplitude.floatValue }, modifier = Modifier.fillMaxWidth())
                    }
                    isProcessing.value -> Text(stringResource(R.string.voiceprint_processing))
                }
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        // 特征在代码中计算，无需加载模型，所以总是就绪
        confirmButton = {
            VoiceprintEnrollmentStartButton(
                true, context, scope, voiceprintManager, recordedFeatures, wakeWord, onComplete,
                isRecording, errorMessage, currentAmplitude, currentStep, isProcessing,
            )()
        },
        dismissButton = { VoiceprintEnrollmentDismissButton(onDismiss, isRecording, isProcessing)() },
    )
}

/**
 * 前三次点击各录一段样本并提取特征（质量太低则提示重录）；第四次点击用三段特征注册声纹。
 */
@SuppressLint("MissingPermission")
internal fun startRecording(
    isModelReady: Boolean,
    context: Context,
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    currentAmplitude: MutableFloatState,
    voiceprintManager: VoiceprintManager,
    recordedFeatures: MutableList<FloatArray>,
    wakeWord: String,
    onComplete: () -> Unit,
    currentStep: MutableIntState,
    isProcessing: MutableState<Boolean>,
) {
    if (!isModelReady) {
        errorMessage.value = context.getString(R.string.voiceprint_model_not_ready)
        return
    }
    errorMessage.value = null
    if (currentStep.intValue >= 3) {
        isProcessing.value = true
        scope.launch {
            val saved = withContext(Dispatchers.IO) { voiceprintManager.enroll(recordedFeatures.toList()) }
            isProcessing.value = false
            if (saved) onComplete() else errorMessage.value = context.getString(R.string.voiceprint_failed)
        }
        return
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        errorMessage.value = context.getString(R.string.please_grant_record_audio)
        return
    }
    isRecording.value = true
    scope.launch {
        val pcm = withContext(Dispatchers.IO) {
            val rate = VoiceprintManager.SAMPLE_RATE
            val total = rate * SAMPLE_DURATION_MS / 1000
            val minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, 3200),
            )
            val samples = ShortArray(total)
            var filled = 0
            try {
                record.startRecording()
                while (filled < total) {
                    val read = record.read(samples, filled, minOf(1600, total - filled))
                    if (read <= 0) break
                    val rms = sqrt((filled until filled + read).sumOf { samples[it].toDouble() * samples[it] } / read)
                    withContext(Dispatchers.Main) { currentAmplitude.floatValue = (rms / 8000).toFloat().coerceIn(0f, 1f) }
                    filled += read
                }
            } finally {
                record.release()
            }
            samples.copyOf(filled)
        }
        isRecording.value = false
        isProcessing.value = true
        val features = withContext(Dispatchers.Default) { voiceprintManager.extractFeatures(pcm) }
        isProcessing.value = false
        if (features == null) {
            errorMessage.value = context.getString(R.string.voiceprint_quality_low)
        } else {
            recordedFeatures.add(features)
            currentStep.intValue += 1
        }
    }
}
