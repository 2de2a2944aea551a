package com.fenmerel.screenpal_android.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import com.fenmerel.screenpal_android.util.ToastUtils
import dev.jeziellago.compose.markdowntext.MarkdownText
import kotlinx.coroutines.launch

/**
 * Shows one community skill, loaded by remoteId. It offers like and import or update, plus delete
 * when userSkillViewModel is given and the skill is editable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitySkillDetailScreen(
    remoteId: String,
    viewModel: CommunitySkillViewModel,
    userSkillViewModel: UserSkillViewModel? = null,
    onBack: () -> Unit
) {
    // 1. 状态定义
    var skillDetail by remember { mutableStateOf<SkillDetailResult?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var showImportSuccess by remember { mutableStateOf(false) }
    var isUpdateImport by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLiking by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var shouldShowUpdate by remember { mutableStateOf(false) }

    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // 2. 工具分类定义
    data class ToolCategory(val name: String, val tools: List<String>, val defaultExpanded: Boolean = false)
    
    val toolCategories = remember {
        listOf(
            ToolCategory("基础操作", listOf("Tap", "Wait", "Type", "Swipe", "Scroll", "Back", "Home"), true),
            ToolCategory("启动", listOf("Launch")),
            ToolCategory("手势操作", listOf("LongPress", "DoubleTap", "TapAndSwipe", "ZoomIn", "ZoomOut")),
            ToolCategory("系统操作", listOf("Recents", "Notifications", "QuickSettings", "LockScreen", "Power", "SplitScreen", "Screenshot")),
            ToolCategory("输入控制", listOf("Enter", "Copy", "Cut", "Paste")),
            ToolCategory("助手功能", listOf("WebSearch", "RecordNote", "Interact", "Take_over", "Replan")),
            ToolCategory("完成", listOf("Finish"))
        )
    }
    
    // Seeded once from each category's defaultExpanded and keyed by category name. Later toggles
    // survive recomposition but not leaving the screen.
    val expandedCategories = remember { mutableStateMapOf<String, Boolean>().apply {
        toolCategories.forEach { this[it.name] = it.defaultExpanded }
    } }

    // Maps tool ids to display labels for CategoryItem. It needs an entry for every id in
    // toolCategories.
    val toolNameMap = mapOf(
        "Tap" to "点击", "Wait" to "等待", "Type" to "输入", "Swipe" to "滑动", "Scroll" to "滚动",
        "Back" to "返回", "Home" to "主页", "Launch" to "启动应用", "LongPress" to "长按",
        "DoubleTap" to "双击", "TapAndSwipe" to "点击并滑动", "ZoomIn" to "放大", "ZoomOut" to "缩小",
        "Recents" to "最近任务", "Notifications" to "通知栏", "QuickSettings" to "快捷设置",
        "LockScreen" to "锁屏", "Power" to "电源菜单", "SplitScreen" to "分屏", "Screenshot" to "截图",
        "Enter" to "回车", "Copy" to "复制", "Cut" to "剪切", "Paste" to "粘贴",
        "WebSearch" to "网络搜索", "RecordNote" to "记录笔记", "Interact" to "交互",
        "Take_over" to "用户接管", "Replan" to "重新规划", "Finish" to "完成"
    )

    // 3. 数据加载
    LaunchedEffect(remoteId) {
        // Re-runs whenever remoteId changes. A null detail falls through to the "加载失败" branch, and
        // shouldShowUpdate is only recomputed when a detail arrives.
        isLoading = true
        val detail = viewModel.getSkillDetail(remoteId)
        skillDetail = detail
        if (detail != null) {
            shouldShowUpdate = viewModel.shouldShowUpdate(remoteId, detail.version)
        }
        isLoading = false
    }

    // 4. 对话框逻辑
    if (showImportSuccess) {
        // Only the confirm button navigates back. Dismissing closes the dialog and keeps the user
        // on this screen.
        AlertDialog(
            onDismissRequest = { 
                showImportSuccess = false
                isUpdateImport = false
            },
            confirmButton = {
                Button(onClick = { 
                    showImportSuccess = false
                    isUpdateImport = false
                    onBack() 
                }) { Text("确定") }
            },
            title = { Text(if (isUpdateImport) "更新成功" else "导入成功") },
            text = { 
                Text(if (isUpdateImport) 
                    "技能已成功更新到最新版本，您可以在本地使用该技能。" 
                else 
                    "技能已成功导入到「技能库」，您可以在本地使用该技能。")
            },
            shape = RoundedCornerShape(16.dp)
        )
    }

    // Import and delete failures both land here through errorMessage. Clearing it closes the
    // dialog.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { Button(onClick = { errorMessage = null }) { Text("确定") } },
            title = { Text("导入失败") },
            text = { Text(message) },
            shape = RoundedCornerShape(16.dp)
        )
    }

    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirm = false
                        isDeleting = true
                        userSkillViewModel?.deleteCloudSkill(remoteId, {
                            isDeleting = false; ToastUtils.show(context, "删除成功", Toast.LENGTH_SHORT); onBack()
                        }, { err -> isDeleting = false; errorMessage = err })
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") } },
            title = { Text("删除技能") },
            text = { Text("确定要删除这个技能吗？") },
            shape = RoundedCornerShape(16.dp)
        )
    }

    // 5. 界面渲染
    Scaffold(
        topBar = { V2ScreenTopBar(title = "技能详情", onBack = onBack) },
        bottomBar = {
            skillDetail?.let { skill ->
                BottomAppBar(
                    containerColor = MaterialTheme.colorScheme.background,
                    tonalElevation = 0.dp
                ) {
                    Button(
                        onClick = { 
                            scope.launch { isLiking = true; viewModel.like(remoteId, skill.rawJson) { isLiking = false } }
                        },
                        modifier = Modifier.padding(start = 16.dp),
                        shape = RoundedCornerShape(28.dp),
                        enabled = !isLiking
                    ) {
                        Icon(if (skill.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null)
                    }
                    Spacer(Modifier.width(8.dp))
                    // 有新版本时以更新方式重新导入
                    Button(
                        onClick = { 
                            scope.launch {
                                // Set before the import starts so the success dialog shows update
                                // wording. On success shouldShowUpdate is cleared, so the button
                                // text returns to "导入技能".
                                isUpdateImport = shouldShowUpdate
                                viewModel.import(skill.rawJson, remoteId, { showImportSuccess = true; shouldShowUpdate = false }, { err -> errorMessage = err })
                            }
                        },
                        modifier = Modifier.weight(1f).padding(end = 16.dp),
                        shape = RoundedCornerShape(28.dp)
                    ) {
                        Icon(Icons.Default.Download, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (shouldShowUpdate) "更新到最新版本" else "导入技能")
                    }
                }
            }
        },
        floatingActionButton = {
            if (userSkillViewModel != null && skillDetail?.editable == true) {
                // Ignores taps while a delete is in flight, so a second confirm dialog can't start
                // another delete.
                FloatingActionButton(onClick = { if (!isDeleting) showDeleteConfirm = true }, containerColor = MaterialTheme.colorScheme.errorContainer) {
                    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    ) { paddingValues ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { CircularProgressIndicator() }
        } else if (skillDetail != null) {
            // skillDetail is a delegated var, which cannot be smart-cast, so the null check in the
            // branch above does not carry over. A local copy keeps it fixed for the rest of this
            // block.
            val skill = skillDetail!!
            LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.Top) {
                // 技能头部信息
                item { SkillHeaderItem(skill) }
                
                // 目标应用
                val targetApps = skill.targetApps ?: emptyMap()
                // A null or empty targetApps map leaves out the target-app section entirely.
                if (targetApps.isNotEmpty()) {
                    item {
                        TargetAppsItem(targetApps = targetApps, context = context)
                    }
                }
                
                // 元数据信息
                item { SkillInfoItem(skill) }

                // Tools are grouped and ordered by toolCategories, not by allowedTools. A tool id
                // that no category lists is never shown, and a category left empty by the filter
                // gets no item.
                val allowedTools = skill.allowedTools
                if (!allowedTools.isNullOrEmpty()) {
                    item { SectionHeader("可用工具") }
                    toolCategories.forEach { cat ->
                        val tools = cat.tools.filter { allowedTools.contains(it) }
                        if (tools.isNotEmpty()) {
                            // LazyColumn keys must be unique, so this relies on every category
                            // name in toolCategories being distinct.
                            item(key = "category_group_${cat.name}") {
                                CategoryItem(expandedCategories, cat, tools, toolNameMap)
                            }
                        }
                    }
                }

                if (!skill.tags.isNullOrEmpty()) {
                    item { TagsItem(skill.tags) }
                }

                item { Spacer(Modifier.height(16.dp)) }
            }
        } else {
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { Text("加载失败", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Prefers the API name unless it is blank or just repeats the package name. Otherwise it uses the
 * installed app's label; getApplicationInfo throws when the package isn't installed, and
 * runCatching turns that into "". Any blank result becomes "未知应用".
 */
private fun resolveTargetAppName(context: android.content.Context, packageName: String, appNameFromApi: String?): String {
    val apiName = appNameFromApi?.trim().orEmpty()
    if (apiName.isNotBlank() && apiName != packageName) return apiName
    return runCatching {
        val pm = context.packageManager
        val info = pm.getApplicationInfo(packageName, 0)
        pm.getApplicationLabel(info)?.toString().orEmpty()
    }.getOrDefault("").ifBlank { "未知应用" }
}

@Composable
fun SectionHeader(title: String) {
    Text(text = title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 8.dp))
}

/**
 * The text is rendered as Markdown, not plain text.
 */
@Composable
fun InfoBlock(text: String, textColor: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = androidx.compose.ui.graphics.Color.Transparent, border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))) {
        MarkdownText(markdown = text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium.copy(color = textColor))
    }
}
