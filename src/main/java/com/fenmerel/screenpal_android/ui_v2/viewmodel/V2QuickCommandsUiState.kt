package com.fenmerel.screenpal_android.ui_v2.viewmodel

import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

/** 快捷指令页：已保存的指令集。 */
data class V2QuickCommandsUiState(
    val instructionSets: List<InstructionSetEntity> = emptyList(),
)
