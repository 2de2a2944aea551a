package com.fenmerel.screenpal_android.ui_v2.viewmodel

/**
 * 能力中心的一项：技能（skillId 非空）或 MCP 工具。
 *
 * @property key 路由用的唯一键：技能为 "skill_<id>"，工具为 "tool_<名称>"
 * @property type 所属分类，SKILL 或 MCP
 * @property detail 详情页正文：技能的指令，工具的说明
 * @property prefill 在对话中使用时预填到输入框的文字
 */
data class V2AbilityItem(
    val key: String,
    val title: String,
    val description: String,
    val type: V2AbilityFilter,
    val detail: String = "",
    val prefill: String,
    val skillId: String? = null,
)
