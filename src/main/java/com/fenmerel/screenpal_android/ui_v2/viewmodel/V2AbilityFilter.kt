/*
 * Category filter for the ability center, each carrying its display label.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

/** 能力中心的筛选：全部、技能（我的技能）、MCP（智能体可调用的工具）。 */
enum class V2AbilityFilter(val label: String) {
    ALL("全部"),
    SKILL("技能"),
    MCP("MCP 工具"),
}
