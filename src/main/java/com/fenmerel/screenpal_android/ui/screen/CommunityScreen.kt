/*
 * Shows the community instruction feed with keyword search, three sort chips and a load-more
 * button. Tapping an item replaces the whole screen with its detail view. All data comes from
 * CommunityViewModel's uiState; the screen itself keeps only the search text and a flag that says
 * whether detail is showing. Tapping a card therefore both asks the view model to load that item
 * and raises the flag. Import results arrive as a nullable flag in the state, and a launched
 * effect turns it into a toast and then clears it.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.CommunityViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

/** 广场的排序方式（后端 sort 参数）及其名称。 */
private val communitySorts = listOf("newest" to "最新", "popular" to "最多点赞", "hot" to "最热")

/**
 * 社区指令广场：搜索、排序、分页浏览他人发布的指令；点开看详情，可点赞、导入到指令库。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityScreen(viewModel: CommunityViewModel = viewModel()) {
    // collectAsState recomposes the screen on every new uiState.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Both values use remember rather than rememberSaveable, so they are lost on a configuration
    // change even though the view model survives one.
    var keyword by remember { mutableStateOf("") }
    var showDetail by remember { mutableStateOf(false) }

    // Runs whenever importSuccess changes; null means there is no pending result. Clearing the
    // status afterwards lets a later import with the same outcome trigger the effect again.
    LaunchedEffect(uiState.importSuccess) {
        val success = uiState.importSuccess ?: return@LaunchedEffect
        // On failure the current error text is appended, or nothing when error is null.
        ToastUtils.show(context, if (success) "已导入到指令库" else "导入失败：${uiState.error ?: ""}")
        viewModel.clearImportStatus()
    }

    val detail = uiState.selectedDetail
    // The detail view takes over the entire screen. Going back only lowers showDetail, so the feed
    // list, sort and keyword come back unchanged.
    if (showDetail) {
        // detail can still be null right after a tap, while loadDetail is running.
        CommunityDetail(
            detail = detail,
            isLoading = uiState.isLoading,
            isImporting = uiState.isImporting,
            onBack = { showDetail = false },
            onLike = { viewModel.interact("LIKE") },
            onImport = { viewModel.importInstruction() }
        )
        // Returning here skips composing the feed while the detail is shown.
        return
    }

    Scaffold(topBar = { TopAppBar(title = { Text("指令广场") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Every keystroke calls loadFeed with the text as typed, including an empty string
            // when the field is cleared.
            OutlinedTextField(
                value = keyword,
                onValueChange = {
                    keyword = it
                    viewModel.loadFeed(it)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                label = { Text("搜索指令") },
                singleLine = true
            )
            // Sort chips pass the current keyword so the new order applies to the same search.
            // Here a blank keyword is passed as typed, not as null.
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                communitySorts.forEach { (sort, label) ->
                    FilterChip(
                        selected = uiState.currentSort == sort,
                        onClick = { viewModel.updateSort(sort, keyword) },
                        label = { Text(label) }
                    )
                }
            }
            // The progress bar and error line appear above the list, and the existing items stay
            // visible under them.
            if (uiState.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            uiState.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by remoteId, so each id must appear only once in feedList.
                items(uiState.feedList, key = { it.remoteId }) { item ->
                    Card(
                        onClick = {
                            viewModel.loadDetail(item.remoteId)
                            showDetail = true
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(item.title, style = MaterialTheme.typography.titleMedium)
                            Text(communityStats(item), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The button shows only when more pages exist and at least one item is loaded. It
                // is disabled during loading, so a second tap cannot start another load. Here a
                // blank keyword becomes null.
                if (uiState.hasMore && uiState.feedList.isNotEmpty()) {
                    item {
                        TextButton(onClick = { viewModel.loadFeed(keyword.ifBlank { null }) }, enabled = !uiState.isLoading) {
                            Text("加载更多")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A missing author falls back to 匿名 (anonymous) and a null import count to 0. likeCount is shown
 * as it is.
 */
private fun communityStats(item: InstructionDetailResult) =
    "${item.authorName ?: "匿名"} · 点赞 ${item.likeCount} · 导入 ${item.importCount ?: 0}"

/** 广场指令详情：说明、标签、步骤，点赞与导入。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CommunityDetail(
    detail: InstructionDetailResult?,
    isLoading: Boolean,
    isImporting: Boolean,
    onBack: () -> Unit,
    onLike: () -> Unit,
    onImport: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.title ?: "指令详情") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            // Until the detail arrives, the body shows only a progress bar while loading, and
            // nothing at all otherwise.
            if (detail == null) {
                if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                return@Column
            }
            Text(communityStats(detail), style = MaterialTheme.typography.bodySmall)
            detail.description?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 8.dp)) }
            // Tags are joined with the Chinese enumeration comma, and a null or empty list hides
            // the line.
            if (!detail.tags.isNullOrEmpty()) Text("标签：${detail.tags.joinToString("、")}", Modifier.padding(top = 8.dp))
            // Null steps count as 0.
            Text("共 ${detail.steps?.size ?: 0} 步", Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Liking is disabled once the detail reports isLiked, so this view cannot send it
                // twice for the same loaded detail.
                OutlinedButton(onClick = onLike, enabled = !detail.isLiked) {
                    Text(if (detail.isLiked) "已点赞" else "点赞")
                }
                Button(onClick = onImport, enabled = !isImporting) { Text("导入") }
            }
        }
    }
}
