package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketDetailUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketDetailViewModel

/** 名称、作者与描述。 */
@Composable
fun SkillDetailHeader(detail: SkillDetailResult) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(detail.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "作者：${detail.authorName ?: "未知作者"}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (detail.description.isNotBlank()) {
            Text(detail.description, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 目标应用（包名 → 应用名），"*" 表示全部应用。 */
@Composable
fun SkillDetailTargetApps(targetApps: Map<String, String>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        SkillDetailSectionTitle("目标应用")
        Text(
            targetApps.map { (pkg, name) -> if (pkg == "*") "全部应用" else name.ifBlank { pkg } }.joinToString("、"),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** 版本、点赞数、导入数与标签。 */
@Composable
fun SkillDetailFooter(detail: SkillDetailResult) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(
            "版本 ${detail.version} · 点赞 ${detail.likeCount} · 导入 ${detail.importCount}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        val tags = detail.tags.orEmpty()
        if (tags.isNotEmpty()) {
            Text(tags.joinToString("  ") { "#$it" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
fun SkillDetailInstructionSetsHeader() {
    SkillDetailPaddedSection { SkillDetailSectionTitle("按键集") }
}

/** 一个按键集，点击展开或收起其步骤。 */
@Composable
fun SkillDetailInstructionSetItem(
    instructionSet: SkillInstructionSet,
    expandedInstructionSets: SnapshotStateMap<String, Boolean>,
    @Suppress("UNUSED_PARAMETER") context: Context
) {
    val expanded = expandedInstructionSets[instructionSet.id] == true
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .clickable { expandedInstructionSets[instructionSet.id] = !expanded },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${instructionSet.name}（${instructionSet.steps.size} 步）${if (expanded) " ▲" else " ▼"}", style = MaterialTheme.typography.titleSmall)
            if (instructionSet.description.isNotBlank()) {
                Text(instructionSet.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (expanded) {
                instructionSet.steps.sortedBy { it.stepOrder }.forEachIndexed { index, step ->
                    Text(
                        "${index + 1}. ${step.description.ifBlank { step.type }}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
fun SkillDetailNoInstructionSets() {
    SkillDetailPaddedSection { Text("暂无按键集", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

@Composable
fun SkillDetailBottomSpacer() {
    Spacer(Modifier.height(24.dp))
}

/** 技能广场详情的底栏：点赞 / 取消点赞，导入或更新到本地。 */
@Composable
fun V2SkillMarketDetailBottomBar(uiState: V2SkillMarketDetailUiState, model: V2SkillMarketDetailViewModel) {
    val detail = uiState.detail ?: return
    BottomAppBar(containerColor = MaterialTheme.colorScheme.background, tonalElevation = 0.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                onClick = model::toggleLike,
                enabled = !uiState.isLiking,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp)
            ) {
                Icon(
                    Icons.Default.ThumbUp,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (detail.isLiked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(8.dp))
                Text(if (detail.isLiked) "已点赞 (${detail.likeCount})" else "点赞 (${detail.likeCount})")
            }
            val installed = uiState.localVersion != null
            Button(
                onClick = model::importOrUpdate,
                enabled = !uiState.isImporting && (!installed || uiState.canUpdate),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp)
            ) {
                Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        uiState.isImporting -> "处理中..."
                        uiState.canUpdate -> "更新到最新版本"
                        installed -> "已导入"
                        else -> "导入技能"
                    }
                )
            }
        }
    }
}

/**
 * 技能详情正文（审核详情用）：头部、目标应用、指令（showEdit 时显示指令正文与可用工具）、
 * 版本信息与按键集。
 */
@Composable
fun V2SkillDetailContent(
    skill: SkillDetailResult,
    paddingValues: PaddingValues,
    showEdit: Boolean = false
) {
    val context = LocalContext.current
    val expandedInstructionSets = remember { mutableStateMapOf<String, Boolean>() }
    val instructionSets = remember(skill.instructionSets) {
        runCatching {
            Gson().fromJson<List<SkillInstructionSet>>(skill.instructionSets, object : TypeToken<List<SkillInstructionSet>>() {}.type)
        }.getOrNull().orEmpty()
    }
    LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(bottom = 16.dp)) {
        item { SkillDetailHeader(detail = skill) }
        val targetApps = skill.targetApps.orEmpty()
        if (targetApps.isNotEmpty()) {
            item { SkillDetailTargetApps(targetApps = targetApps) }
        }
        if (showEdit) {
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                    SkillDetailSectionTitle("指令")
                    Text(skill.instruction.ifBlank { "（无）" }, style = MaterialTheme.typography.bodyMedium)
                    val tools = skill.allowedTools.orEmpty()
                    if (tools.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        SkillDetailSectionTitle("可用工具")
                        Text(tools.joinToString("、"), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        item { SkillDetailFooter(detail = skill) }
        item { SkillDetailInstructionSetsHeader() }
        if (instructionSets.isEmpty()) {
            item { SkillDetailNoInstructionSets() }
        } else {
            instructionSets.forEach { set ->
                item(key = "instruction_set_${set.id}") {
                    SkillDetailInstructionSetItem(set, expandedInstructionSets, context)
                }
            }
        }
        item { SkillDetailBottomSpacer() }
    }
}

@Composable
private fun SkillDetailSectionTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(bottom = 4.dp)
    )
}

@Composable
private fun SkillDetailPaddedSection(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) { content() }
}
