/*
 * Collects the recorded instruction sets together with their steps and publishes the list to a
 * Compose state. It filters the current set snapshot by description, then asks the view model for
 * each set's steps in turn, suspending per call.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

/**
 * 加载可用的录制项
 */
internal suspend fun loadAvailableRecordings(
    instructionSets: State<List<InstructionSetEntity>>,
    viewModel: UserSkillViewModel,
    availableRecordings: MutableState<List<Pair<InstructionSetEntity, List<InstructionStepEntity>>>>
) {
    val recordings = mutableListOf<Pair<InstructionSetEntity, List<InstructionStepEntity>>>()

    // 筛选出录制生成的指令集
    val recordedInstructionSets = instructionSets.value.filter {
        it.description == "录制生成"
    }

    // 对于每个录制的指令集，获取其步骤
    for (instructionSet in recordedInstructionSets) {
        val steps = viewModel.getInstructionSetSteps(instructionSet.id)
        // Sets with no steps are dropped, so the result can be shorter than the filtered list.
        if (steps.isNotEmpty()) {
            recordings.add(Pair(instructionSet, steps))
        }
    }

    // Assigned once after the loop, so readers never see a partly built list; if a step query
    // throws, the old value stays.
    availableRecordings.value = recordings
}
