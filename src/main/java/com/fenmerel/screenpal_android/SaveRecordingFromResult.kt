package com.fenmerel.screenpal_android

import android.content.Context
import android.widget.Toast
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

/** 将录制结果保存为指令集。 */
internal suspend fun saveRecordingFromResult(
    instructionViewModel: InstructionViewModel,
    instructionSetId: String,
    originalTitle: String,
    recordingResult: RecordingResult,
    context: Context
) {
    // The description is always the fixed label that marks a recording; actions, screen size and
    // duration pass through from the recording unchanged.
    instructionViewModel.saveRecordedInstruction(
        instructionSetId = instructionSetId,
        originalTitle = originalTitle,
        description = "录制生成",
        actions = recordingResult.actions,
        screenWidth = recordingResult.screenWidth,
        screenHeight = recordingResult.screenHeight,
        totalDuration = recordingResult.totalDuration
    )
    // Reached only after saving returns; an exception from the save propagates and skips this
    // toast.
    ToastUtils.show(context, "指令集已保存", Toast.LENGTH_SHORT)
}
