/*
 * Adds the filtered skill rows to a lazy list: SkillListItems captures the states and callbacks
 * and, when invoked with a LazyListScope, forwards them to skillListItems. That function reads the
 * skills and the query from untyped State holders, matches the query against name or description,
 * and emits either a single message row or the skill cards followed by an optional toggle row. The
 * expanded holder is read to choose how many cards to show and is also written by the toggle.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillUiModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

internal class SkillListItems(
    private val items: State<*>,
    private val onSelect: (String) -> Unit,
    private val skillViewModel: UserSkillViewModel,
    private val onDelete: (String) -> Unit,
    private val query: State<*>,
    private val expanded: MutableState<*>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        skillListItems(
            this.items,
            this.onSelect,
            this.skillViewModel,
            this.onDelete,
            this.query,
            this.expanded,
            scope
        )
    }
}

/** How many skills the list shows before "展开全部". */
private const val COLLAPSED_SKILL_COUNT = 5

/**
 * 旧版「指令库」第一页的技能列表：按 query（名称或描述，不分大小写）筛选我的技能，每个技能一张
 * [UserSkillCard]；expanded（Boolean）为 false 时只列前 5 个，末尾一行可展开或收起全部。
 */
internal fun skillListItems(
    items: State<*>,
    onSelect: (String) -> Unit,
    skillViewModel: UserSkillViewModel,
    onDelete: (String) -> Unit,
    query: State<*>,
    expanded: MutableState<*>,
    scope: LazyListScope
) {
    // A value that is not a List becomes an empty list, and elements that are not UserSkillUiModel
    // are dropped, so a wrongly typed state shows the empty message instead of failing.
    val skills = (items.value as? List<*>).orEmpty().filterIsInstance<UserSkillUiModel>()
    // A null or non-String query counts as empty; after trimming, a query made only of spaces
    // matches every skill.
    val keyword = (query.value as? String).orEmpty().trim()
    val matched = skills.filter {
        keyword.isEmpty() || it.name.contains(keyword, ignoreCase = true) || it.description.contains(keyword, ignoreCase = true)
    }
    // Only a Boolean true expands the list; null or any other value keeps it collapsed.
    val showAll = expanded.value == true
    // Example: with 8 matches while collapsed, take keeps the first 5 in list order.
    val shown = if (showAll) matched else matched.take(COLLAPSED_SKILL_COUNT)
    // The check uses matched rather than shown, and the early return means no toggle row is added
    // after the message.
    if (matched.isEmpty()) {
        scope.item {
            Text(
                if (keyword.isEmpty()) "还没有技能" else "没有找到技能",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }
    // Rows are keyed by skill id so each row keeps its identity as the filter changes; the ids
    // must be unique, because lazy lists reject duplicate keys.
    scope.items(shown, key = { it.id }) { skill ->
        val updates by skillViewModel.updateStatusMap.collectAsState()
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            // The updating flag needs both a remote id and a true entry in the update map; a
            // missing entry counts as not updating.
            UserSkillCard(
                skill = skill,
                isUpdating = skill.remoteId != null && updates[skill.id] == true,
                onEdit = { onSelect(skill.id) },
                onDelete = { onDelete(skill.id) },
                onShare = { skillViewModel.shareSkill(skill.id) },
                onCloudDetail = { onSelect(skill.id) }
            )
        }
    }
    // The toggle appears only when more than five skills match. With 7 matches it reads 展开全部（7）
    // while collapsed and 收起 while expanded.
    if (matched.size > COLLAPSED_SKILL_COUNT) {
        scope.item {
            // The cast assumes expanded holds a Boolean; negating showAll, which was captured when
            // the rows were built, switches between the two modes.
            TextButton(
                onClick = {
                    @Suppress("UNCHECKED_CAST")
                    (expanded as MutableState<Boolean>).value = !showAll
                },
                modifier = Modifier.padding(horizontal = 8.dp)
            ) { Text(if (showAll) "收起" else "展开全部（${matched.size}）") }
        }
    }
}
