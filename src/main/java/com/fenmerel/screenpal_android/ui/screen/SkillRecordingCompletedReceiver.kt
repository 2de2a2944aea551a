/*
 * Handles the recording-completed broadcast for recordings started from the skill editor. It turns
 * the last recording result into ordered instruction steps, stores them and the raw result in the
 * view model, then navigates to the instruction-set editor. The result is read from
 * RecordingService.lastRecordingResult, not from the intent, so that field must be set before the
 * broadcast arrives. A toast reports success or an empty result.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.model.InstructionStep
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

/**
 * skillId is used only in log output here.
 */
class SkillRecordingCompletedReceiver(
    private val viewModel: UserSkillViewModel,
    private val skillId: String,
    private val onNavigateToInstructionSetEdit: () -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is ignored without logging.
        if (intent?.action == "com.fenmerel.screenpal_android.RECORDING_COMPLETED") {
            // A missing source extra becomes "normal", which the check below rejects.
            val recordingSource = intent?.getStringExtra("recording_source") ?: "normal"
            Log.d("UserSkillEditScreen", "录制完成广播收到, source=$recordingSource")

            // 只处理来自技能编辑器的录制完成事件
            if (recordingSource != "skill_editor") {
                Log.d("UserSkillEditScreen", "忽略非技能编辑器来源的录制: $recordingSource")
                return
            }

            val result = RecordingService.lastRecordingResult
            Log.d("UserSkillEditScreen", "录制结果: result=$result, actions=${result?.actions?.size}")

            // A null result or one with no actions takes the failure branch, and nothing is stored
            // or navigated.
            if (result != null && result.actions.isNotEmpty()) {
                // 将录制结果转换为指令步骤并保存
                val steps = result.actions.mapIndexed { index, action ->
                    InstructionStep(
                        stepOrder = index,
                        type = action.actionType,
                        params = action.paramsJson,
                        description = action.actionType,
                        delayMs = action.delayBefore
                    )
                }
                // stepOrder is the action's index, so three actions get orders 0, 1 and 2;
                // description repeats the action type.
                Log.d("UserSkillEditScreen", "转换步骤完成: steps=${steps.size}")

                // 保存录制的步骤和 result 到 ViewModel 临时存储
                viewModel.setPendingRecordedSteps(steps)
                // Both values are stored before navigating, so they are already in the view model
                // when the edit screen is opened.
                viewModel.setPendingRecordingResult(result)
                Log.d("UserSkillEditScreen", "步骤已保存到ViewModel")

                // 导航到指令集编辑页面
                Log.d("UserSkillEditScreen", "准备导航, skillId=$skillId")
                onNavigateToInstructionSetEdit()
                Log.d("UserSkillEditScreen", "导航回调已调用")

                // 显示完成消息
                context?.let { ToastUtils.show(it, context.getString(R.string.recording_completed_edit_instruction_set), Toast.LENGTH_SHORT) }
            } else {
                Log.e("UserSkillEditScreen", "录制结果为空或没有操作")
                // With a null context the toast is skipped, but the error is still logged.
                context?.let { ToastUtils.show(it, context.getString(R.string.recording_failed_or_empty), Toast.LENGTH_SHORT) }
            }
        }
    }
}
