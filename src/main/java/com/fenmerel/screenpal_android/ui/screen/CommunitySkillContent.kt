/*
 * Lists community skills in a two-column staggered grid, with a search field, two sort chips, an
 * error row with retry, and automatic paging. State comes from CommunitySkillViewModel. The screen
 * holds only the search text, which is trimmed and turned into null when blank before each
 * request. After the skills comes a full-width footer: while loading it shows a spinner, and when
 * more pages exist it starts the next load as soon as it is composed, which happens once it nears
 * the visible area. Tapping a card passes its remoteId to onSelectSkill.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel

/**
 * 技能云：社区技能的双列瀑布流，带搜索与排序；滚到底部自动加载下一页，点卡片打开详情。
 */
@Composable
fun CommunitySkillContent(
    viewModel: CommunitySkillViewModel,
    onSelectSkill: (String) -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed text across configuration changes.
    var keyword by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition. For example, "  yoga " becomes "yoga" and "   " becomes
    // null.
    val currentKeyword = keyword.trim().ifBlank { null }

    Column(Modifier.fillMaxSize()) {
        // Typing alone does not search. Only the keyboard's search action starts a refreshing
        // load.
        OutlinedTextField(
            value = keyword,
            onValueChange = { keyword = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("搜索技能") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.loadFeed(currentKeyword, isRefresh = true) })
        )
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only two sorts are offered here, and switching sort keeps the current keyword.
            listOf("hot" to "最热", "newest" to "最新").forEach { (sort, label) ->
                FilterChip(
                    selected = uiState.currentSort == sort,
                    onClick = { viewModel.updateSort(sort, currentKeyword) },
                    label = { Text(label) }
                )
            }
        }
        // An error shows as a row above the grid or empty message. Its retry reloads from the
        // first page.
        uiState.error?.let { error ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.loadFeed(currentKeyword, isRefresh = true) }) { Text("重试") }
            }
        }
        val items = uiState.feedList
        // The empty message appears only when nothing is loading. During the first load the grid
        // is composed with just the footer spinner.
        if (items.isEmpty() && !uiState.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无技能", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Leaves the Column early so no grid is composed.
            return@Column
        }
        // Built from the same list used for the count below, so index lookups stay in range.
        val itemContent = CommunitySkillItemContent(items) { onSelectSkill(it.remoteId) }
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalItemSpacing = 12.dp,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each skill takes a single lane and has a null content type. Both helpers index into
            // items, so they rely on count being items.size.
            items(
                count = items.size,
                contentType = CommunitySkillContentType(items),
                span = CommunitySkillSpan({ StaggeredGridItemSpan.SingleLane }, items)
            ) { index ->
                itemContent(this, index)
            }
            // The footer spans both columns, so it always sits below the whole grid.
            item(span = StaggeredGridItemSpan.FullLine) {
                Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                    // The load effect below is keyed on items.size. A page that adds items changes
                    // the key and, if hasMore still holds, loads again. A page that adds nothing
                    // leaves the key unchanged, so no further load starts from here.
                    if (uiState.isLoading) {
                        CircularProgressIndicator()
                    } else if (uiState.hasMore) {
                        // 底部可见即加载下一页
                        LaunchedEffect(items.size) { viewModel.loadFeed(currentKeyword) }
                    }
                }
            }
        }
    }
}

/** 技能云中的一张技能卡：名称、描述、作者与点赞、导入数。 */
@Composable
internal fun CommunitySkillCard(skill: SkillDetailResult, onClick: () -> Unit) {
    // The whole card is clickable through its modifier rather than through Card's own onClick.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The name is capped at two lines and the description at four, with ellipsis, so card
            // heights vary within a bound in the staggered grid.
            Text(skill.name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank description is left out entirely instead of leaving an empty line.
            if (skill.description.isNotBlank()) {
                Text(
                    skill.description,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // A missing author shows 未知作者 (unknown author); the like and import counts are shown
            // as they are.
            Text(
                "${skill.authorName ?: "未知作者"} · 赞 ${skill.likeCount} · 导入 ${skill.importCount}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
