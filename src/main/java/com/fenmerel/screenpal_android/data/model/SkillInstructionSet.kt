package com.fenmerel.screenpal_android.data.model

import java.util.UUID

/**
 * 技能下的一个按键集，以 JSON 列表形式存放在 UserSkillEntity.instructionSets 中。
 */
data class SkillInstructionSet(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val steps: List<InstructionStep> = emptyList()
)
