package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.ui.screen.CommunitySkillDetailScreen
import com.fenmerel.screenpal_android.ui.screen.UserSkillNullContentType
import com.fenmerel.screenpal_android.ui.screen.UserSkillItemContent
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModelFactory
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.ui_v2.component.V2AlertDialog
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar

/**
 * 我的技能：本地技能列表（审核与更新标记），新建、编辑、分享、删除，
 * 已关联云端的技能可在本页打开云端详情（作者可删除云端技能）。
 * 进入时先同步审核状态，再检查云端更新。
 */
@Composable
fun V2MySkillsRoute(
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    onDiscover: () -> Unit,
) {
    val viewModel: UserSkillViewModel = viewModel()
    val skills by viewModel.skills.collectAsStateWithLifecycle()
    val updateStatusMap = viewModel.updateStatusMap.collectAsStateWithLifecycle()
    val showDeleteSuccess = remember { mutableStateOf(false) }
    var cloudDetailRemoteId by rememberSaveable { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        viewModel.syncReviewStatus { viewModel.checkUpdates() }
    }

    cloudDetailRemoteId?.let { remoteId ->
        BackHandler { cloudDetailRemoteId = null }
        MySkillCloudDetail(remoteId = remoteId, userSkillViewModel = viewModel, onBack = { cloudDetailRemoteId = null })
        return
    }

    if (showDeleteSuccess.value) {
        V2AlertDialog(
            onDismissRequest = { showDeleteSuccess.value = false },
            title = "提示",
            text = "技能已删除",
            confirmText = "确定",
            onConfirm = { showDeleteSuccess.value = false }
        )
    }

    Scaffold(
        topBar = {
            V2ScreenTopBar(
                title = "我的技能",
                onBack = onBack,
                actions = {
                    IconButton(onClick = onDiscover) { Icon(Icons.Default.CloudDownload, contentDescription = "技能云") }
                    IconButton(onClick = onCreate) { Icon(Icons.Default.Add, contentDescription = "新建技能") }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (skills.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("还没有技能", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = onCreate) { Text("新建技能") }
                OutlinedButton(onClick = onDiscover) { Text("去技能云看看") }
            }
        } else {
            val items = skills
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(
                    count = items.size,
                    key = { items[it].id },
                    contentType = { UserSkillNullContentType(items[it]) }
                ) { index ->
                    UserSkillItemContent(
                        items = items,
                        onNavigateToEdit = { onEdit(it.id) },
                        viewModel = viewModel,
                        onNavigateToCloudDetail = { cloudDetailRemoteId = it },
                        updateStatusMap = updateStatusMap,
                        showDeleteSuccess = showDeleteSuccess,
                    )(this, index)
                }
            }
        }
    }
}

/** 我的技能中打开的云端详情：点赞、导入/更新，作者可删除云端技能。 */
@Composable
private fun MySkillCloudDetail(remoteId: String, userSkillViewModel: UserSkillViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as ScreenPalApplication
    val baseUrl by produceState<String?>(null) {
        value = runCatching { PreferencesRepository(context).getBackendBaseUrlSync() }.getOrNull().orEmpty()
            .ifBlank { "https://backend.example/api" }
    }
    val url = baseUrl ?: return
    val repository = remember(url) { UserSkillRepository(app.database.userSkillDao(), context, BackendClient(context, url)) }
    val communitySkillViewModel: CommunitySkillViewModel = viewModel(
        key = "my_skills_cloud_detail",
        factory = CommunitySkillViewModelFactory(repository, app.skillRegistry)
    )
    CommunitySkillDetailScreen(
        remoteId = remoteId,
        viewModel = communitySkillViewModel,
        userSkillViewModel = userSkillViewModel,
        onBack = onBack
    )
}
