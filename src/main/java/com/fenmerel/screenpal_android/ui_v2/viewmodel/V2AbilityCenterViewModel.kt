/*
 * Builds the ability center list by merging the user's saved skills from the Room DAO with a fixed
 * set of built-in agent tools, then narrowing it by the selected category and a search keyword.
 * The filter and query fields are MutableStateFlows written only through updateFilter and
 * updateQuery. The combine re-runs the merge and the filtering whenever the skill table, the
 * filter or the query changes. With stateIn and SharingStarted.Eagerly, uiState holds the latest
 * result from construction until the ViewModel is cleared. Tool items are resolved from string
 * resources once, at construction, so they use the language active at that moment.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * 能力中心：我的技能与智能体的内置工具（MCP），按筛选与关键词（名称或描述，不分大小写）过滤。
 */
class V2AbilityCenterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the running Application to be ScreenPalApplication, which supplies the
     * database; any other Application type throws ClassCastException here.
     */
    private val app = application as ScreenPalApplication
    /**
     * Both flows start neutral, ALL and an empty query, so the first emission lists every ability.
     */
    private val filter = MutableStateFlow(V2AbilityFilter.ALL)
    private val query = MutableStateFlow("")

    /**
     * Each triple is destructured into tool name, label resource and category resource. The
     * category text doubles as the description, so a keyword search matches a tool by its category
     * as well as its label. For example, the Tap entry becomes key "tool_Tap" with type MCP.
     */
    private val tools: List<V2AbilityItem> = BUILTIN_TOOLS.map { (name, labelRes, categoryRes) ->
        val label = application.getString(labelRes)
        val category = application.getString(categoryRes)
        V2AbilityItem(
            key = "tool_$name",
            title = label,
            description = category,
            type = V2AbilityFilter.MCP,
            detail = "工具 $name（$category）",
            prefill = "使用「$label」",
        )
    }

    /**
     * combine emits nothing until getAllSkills has emitted once, and until then uiState holds the
     * empty default state. Skills are placed before tools, so they come first in both lists. For
     * example, filter MCP with query " tap " drops every skill through the type check and keeps
     * only the tools whose label or category contains "tap", ignoring case.
     */
    val uiState: StateFlow<V2AbilityCenterUiState> =
        combine(app.database.userSkillDao().getAllSkills(), filter, query) { skills, currentFilter, currentQuery ->
            val abilities = skills.map { it.toAbilityItem() } + tools
            // The keyword is trimmed for matching, while the untrimmed query is kept in state so
            // the text field shows exactly what was typed. A whitespace-only query therefore
            // applies no text filter.
            val keyword = currentQuery.trim()
            V2AbilityCenterUiState(
                filter = currentFilter,
                query = currentQuery,
                abilities = abilities,
                items = abilities.filter { item ->
                    (currentFilter == V2AbilityFilter.ALL || item.type == currentFilter) &&
                        (keyword.isEmpty() || item.title.contains(keyword, ignoreCase = true) ||
                            item.description.contains(keyword, ignoreCase = true))
                }
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, V2AbilityCenterUiState())

    /**
     * StateFlow ignores a value equal to the current one, so choosing the same filter again does
     * not recompute the list.
     */
    fun updateFilter(value: V2AbilityFilter) {
        filter.value = value
    }

    fun updateQuery(value: String) {
        query.value = value
    }

    /**
     * skillId is set only on skill items, which lets callers tell them apart from tools. The key
     * becomes "skill_" plus the entity id, and detail carries the skill's instruction.
     */
    private fun UserSkillEntity.toAbilityItem() = V2AbilityItem(
        key = "skill_$id",
        title = name,
        description = description,
        type = V2AbilityFilter.SKILL,
        detail = instruction,
        prefill = "使用技能「$name」",
        skillId = id,
    )

    /**
     * The list order is the display order of tools. Each name also forms the key "tool_<name>", so
     * names must stay distinct for keys to stay unique.
     */
    companion object {
        /** 智能体可调用的内置工具：名称、显示名、分类。 */
        val BUILTIN_TOOLS: List<Triple<String, Int, Int>> = listOf(
            Triple("Tap", R.string.tool_name_tap, R.string.tool_category_basic),
            Triple("Wait", R.string.tool_name_wait, R.string.tool_category_basic),
            Triple("Type", R.string.tool_name_type, R.string.tool_category_basic),
            Triple("Swipe", R.string.tool_name_swipe, R.string.tool_category_basic),
            Triple("Scroll", R.string.tool_name_scroll, R.string.tool_category_basic),
            Triple("Back", R.string.tool_name_back, R.string.tool_category_basic),
            Triple("Home", R.string.tool_name_home, R.string.tool_category_basic),
            Triple("Launch", R.string.tool_name_launch, R.string.tool_category_launch),
            Triple("LongPress", R.string.tool_name_long_press, R.string.tool_category_gesture),
            Triple("DoubleTap", R.string.tool_name_double_tap, R.string.tool_category_gesture),
            Triple("TapAndSwipe", R.string.tool_name_tap_and_swipe, R.string.tool_category_gesture),
            Triple("ZoomIn", R.string.tool_name_zoom_in, R.string.tool_category_gesture),
            Triple("ZoomOut", R.string.tool_name_zoom_out, R.string.tool_category_gesture),
            Triple("Recents", R.string.tool_name_recents, R.string.tool_category_system),
            Triple("Notifications", R.string.tool_name_notifications, R.string.tool_category_system),
            Triple("QuickSettings", R.string.tool_name_quick_settings, R.string.tool_category_system),
            Triple("LockScreen", R.string.tool_name_lock_screen, R.string.tool_category_system),
            Triple("Power", R.string.tool_name_power_menu, R.string.tool_category_system),
            Triple("SplitScreen", R.string.tool_name_split_screen, R.string.tool_category_system),
            Triple("Screenshot", R.string.tool_name_screenshot, R.string.tool_category_system),
            Triple("Enter", R.string.tool_name_enter, R.string.tool_category_input),
            Triple("Copy", R.string.tool_name_copy, R.string.tool_category_input),
            Triple("Cut", R.string.tool_name_cut, R.string.tool_category_input),
            Triple("Paste", R.string.tool_name_paste, R.string.tool_category_input),
            Triple("WebSearch", R.string.tool_name_web_search, R.string.tool_category_assistant),
            Triple("RecordNote", R.string.tool_name_record_note, R.string.tool_category_assistant),
            Triple("Interact", R.string.tool_name_interact, R.string.tool_category_assistant),
            Triple("Take_over", R.string.tool_name_take_over, R.string.tool_category_assistant),
            Triple("Replan", R.string.tool_name_replan, R.string.tool_category_assistant),
            Triple("Finish", R.string.tool_name_finish, R.string.tool_category_finish),
        )
    }
}
