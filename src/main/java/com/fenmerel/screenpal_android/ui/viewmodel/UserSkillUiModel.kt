package com.fenmerel.screenpal_android.ui.viewmodel

/**
 * 「我的技能」列表中的一项，由本地 UserSkillEntity 映射而来。
 * remoteId 非空表示该技能已与云端关联（已发布或从社区导入）。
 */
data class UserSkillUiModel(
    val id: String,
    val name: String,
    val description: String,
    val targetAppNames: List<String>,
    val instructionSetCount: Int,
    val version: Int,
    val remoteId: String?,
    val isPublished: Boolean,
    val isImported: Boolean,
    val reviewStatus: String?,
    val reviewMessage: String?,
)
