/*
 * Shows one community skill fetched by its remote id: a loading spinner first, then either the
 * skill's details or a failure message. A single LaunchedEffect loads the detail and the update
 * flag into local Compose state. That state drives the whole screen: three dialogs (import or
 * update success, error, delete confirmation), a bottom bar, a delete button and a lazy list of
 * sections. The bottom bar and delete button helpers get the raw MutableState holders, so they
 * read and write the same values the dialogs and list here react to. The private item composables
 * below only render data they are given; the one exception is that CategoryItem writes its
 * expanded flag back into the shared snapshot map.
 */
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
 * Screen entry point. onBack is called from the top bar, after a successful import or update is
 * confirmed, and after a successful delete. userSkillViewModel may be null; the delete path
 * reaches it only through a safe call.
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
    val skillDetailState = remember { mutableStateOf<SkillDetailResult?>(null) }
    // Each state is kept both as its MutableState holder and as a delegated var. The holder can be
    // handed to the helper composables, which then share the same value, while this function keeps
    // the plain var syntax.
    var skillDetail by skillDetailState
    var isLoading by remember { mutableStateOf(true) }
    val showImportSuccessState = remember { mutableStateOf(false) }
    var showImportSuccess by showImportSuccessState
    val isUpdateImportState = remember { mutableStateOf(false) }
    var isUpdateImport by isUpdateImportState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val isLikingState = remember { mutableStateOf(false) }
    var isLiking by isLikingState
    val isDeletingState = remember { mutableStateOf(false) }
    var isDeleting by isDeletingState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    val shouldShowUpdateState = remember { mutableStateOf(false) }
    var shouldShowUpdate by shouldShowUpdateState

    // The context is used for toasts and for PackageManager label lookups; the coroutine scope is
    // passed into the bottom bar content.
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // 2. 工具分类定义
    val toolCategories = remember {
        // Fixed display order of tool groups; only the first group opens by default, because the
        // third constructor argument defaults to false.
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
    
    // Expanded flags are keyed by category name and seeded once from defaultExpanded. Because this
    // is a snapshot map, CategoryItem's writes recompose the list.
    val expandedCategories = remember { mutableStateMapOf<String, Boolean>().apply {
        toolCategories.forEach { this[it.name] = it.defaultExpanded }
    } }

    // Maps tool ids to Chinese labels for display. CategoryItem falls back to the raw id when a
    // tool has no entry.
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
        // The effect restarts whenever remoteId changes, so the spinner is shown again for each
        // new id.
        isLoading = true
        val detail = viewModel.getSkillDetail(remoteId)
        skillDetail = detail
        if (detail != null) {
            // The update flag is computed only when the fetch returned a skill. On a null result
            // it keeps whatever value it already had.
            shouldShowUpdate = viewModel.shouldShowUpdate(remoteId, detail.version)
        }
        // Loading ends whether or not a detail came back; the content branch below then shows
        // either the list or the failure text.
        isLoading = false
    }

    // 4. 对话框逻辑
    if (showImportSuccess) {
        // Dismissing the dialog only clears the flags. The confirm button also leaves the screen
        // through onBack.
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

    // Any non-null message opens this dialog, and setting it back to null closes it. The delete
    // failure callback reuses it too.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { Button(onClick = { errorMessage = null }) { Text("确定") } },
            title = { Text("导入失败") },
            text = { Text(message) },
            shape = RoundedCornerShape(16.dp)
        )
    }

    // Confirming hides the dialog and sets isDeleting before the call. The success callback clears
    // it, toasts and leaves the screen. The failure callback clears it and passes the error text
    // to the error dialog.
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
                    // The helper's return value is invoked with the BottomAppBar's row scope as
                    // its receiver, so its content is laid out inside that row.
                    CommunitySkillDetailRowContent(
                        viewModel, skill, remoteId, scope, isLikingState, skillDetailState, errorMessageState,
                        isUpdateImportState, showImportSuccessState, shouldShowUpdateState
                    )(this)
                }
            }
        },
        floatingActionButton = {
            CommunitySkillDeleteFabContent(userSkillViewModel, skillDetailState, showDeleteConfirmState, isDeletingState)()
        }
    ) { paddingValues ->
        if (isLoading) {
            // While loading, only a centered progress indicator is shown, padded by the Scaffold
            // insets.
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { CircularProgressIndicator() }
        } else if (skillDetail != null) {
            // The null check just above means the value is non-null here. Copying it into a local
            // lets the list lambdas use a stable reference instead of re-reading state.
            val skill = skillDetail!!
            LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.Top) {
                // 技能头部信息
                item { SkillHeaderItem(skill) }
                
                // 目标应用
                val targetApps = skill.targetApps ?: emptyMap()
                // A null targetApps map becomes empty, and in that case no section is added at
                // all.
                if (targetApps.isNotEmpty()) {
                    item {
                        // Each entry is rendered as one app name line; see TargetAppsItem.
                        TargetAppsItem(targetApps = targetApps, context = context)
                    }
                }
                
                // 元数据信息
                item { SkillInfoItem(skill) }

                // Tools are grouped by walking toolCategories in order and keeping the ones listed
                // in allowedTools. For example, allowedTools ["Tap", "Launch", "Finish"] yields
                // three groups of one tool each. A tool id that belongs to no category is not
                // displayed.
                val allowedTools = skill.allowedTools
                if (!allowedTools.isNullOrEmpty()) {
                    item { SectionHeader("可用工具") }
                    toolCategories.forEach { cat ->
                        val tools = cat.tools.filter { allowedTools.contains(it) }
                        if (tools.isNotEmpty()) {
                            // The key is built from the category name, so it is unique per group.
                            item(key = "category_group_${cat.name}") {
                                CategoryItem(expandedCategories, cat, tools, toolNameMap)
                            }
                        }
                    }
                }

                // Tags are shown only when the list is non-null and non-empty.
                if (!skill.tags.isNullOrEmpty()) {
                    item { TagsItem(skill.tags) }
                }

                // Trailing space at the end of the list, on top of the content padding.
                item { Spacer(Modifier.height(16.dp)) }
            }
        } else {
            // Reached when loading finished and the detail is still null.
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { Text("加载失败", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Chooses a display name for a package. The API name wins when it is non-blank and not just the
 * package name repeated.
 */
private fun resolveTargetAppName(context: android.content.Context, packageName: String, appNameFromApi: String?): String {
    val apiName = appNameFromApi?.trim().orEmpty()
    // For example, ("com.a", "com.a") or ("com.a", " ") skip this return and fall through to the
    // installed app's label.
    if (apiName.isNotBlank() && apiName != packageName) return apiName
    // getApplicationInfo throws when the package is not installed. runCatching turns that into an
    // empty string, which then becomes the unknown-app text, as does a blank label.
    return runCatching {
        val pm = context.packageManager
        val info = pm.getApplicationInfo(packageName, 0)
        pm.getApplicationLabel(info)?.toString().orEmpty()
    }.getOrDefault("").ifBlank { "未知应用" }
}

/**
 * A named group of tool ids; defaultExpanded only seeds the expanded map.
 */
private data class ToolCategory(val name: String, val tools: List<String>, val defaultExpanded: Boolean = false)

@Composable
fun SectionHeader(title: String) {
    /**
     * Bold section title used by every section, indented by 24dp to line up with the list content.
     */
    Text(text = title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 8.dp))
}

/**
 * Renders the text as Markdown inside a transparent, outlined rounded box; the color argument
 * tints the body style.
 */
@Composable
fun InfoBlock(text: String, textColor: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = androidx.compose.ui.graphics.Color.Transparent, border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))) {
        MarkdownText(markdown = text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium.copy(color = textColor))
    }
}

/** 名称、作者与描述。 */
@Composable
private fun SkillHeaderItem(skill: SkillDetailResult) {
    // Shows the skill name and the author line; a null author is replaced with the unknown-author
    // text.
    androidx.compose.foundation.layout.Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp)) {
        Text(skill.name, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(4.dp))
        Text("作者：${skill.authorName ?: "未知作者"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The description block and the spacer before it appear only for non-blank text.
        if (skill.description.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            InfoBlock(skill.description)
        }
    }
}

/** 目标应用：每个包名显示一个应用名称。 */
@Composable
private fun TargetAppsItem(targetApps: Map<String, String>, context: android.content.Context) {
    androidx.compose.foundation.layout.Column {
        SectionHeader("目标应用")
        // One line per entry, in map iteration order.
        targetApps.forEach { (pkg, name) ->
            Text(
                if (pkg == "*") "全部应用" else resolveTargetAppName(context, pkg, name),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 2.dp)
            )
        }
    }
}

/** 指令正文与版本、点赞、导入数。 */
@Composable
private fun SkillInfoItem(skill: SkillDetailResult) {
    androidx.compose.foundation.layout.Column {
        // The instruction section is skipped when its text is blank, but the info line below is
        // always shown.
        if (skill.instruction.isNotBlank()) {
            SectionHeader("指令")
            Box(Modifier.padding(horizontal = 24.dp)) { InfoBlock(skill.instruction) }
        }
        SectionHeader("信息")
        // Version, like count and import count are joined with middle dots on a single line.
        Text(
            "版本 ${skill.version} · 点赞 ${skill.likeCount} · 导入 ${skill.importCount}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
    }
}

/** 一个工具分类，点标题展开或收起其中的工具。 */
@Composable
private fun CategoryItem(
    expandedCategories: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    category: ToolCategory,
    tools: List<String>,
    toolNameMap: Map<String, String>
) {
    // A missing key reads as collapsed, since only an explicit true counts as expanded.
    val expanded = expandedCategories[category.name] == true
    androidx.compose.foundation.layout.Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp)) {
        // Toggling writes into the shared map, which recomposes this item with the new flag.
        TextButton(onClick = { expandedCategories[category.name] = !expanded }) {
            // The header shows how many tools this skill uses in the category, not the category's
            // full size, followed by an up or down arrow.
            Text("${category.name}（${tools.size}）${if (expanded) " ▲" else " ▼"}")
        }
        if (expanded) {
            // The tools are joined with the Chinese enumeration comma, for example "点击、等待".
            Text(
                tools.joinToString("、") { toolNameMap[it] ?: it },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 12.dp)
            )
        }
    }
}

/**
 * Each tag is prefixed with # and separated by two spaces, under a section header.
 */
@Composable
private fun TagsItem(tags: List<String>) {
    androidx.compose.foundation.layout.Column {
        SectionHeader("标签")
        Text(tags.joinToString("  ") { "#$it" }, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 24.dp))
    }
}
