package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.ui_v2.component.V2DrawerContent
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel
import kotlinx.coroutines.launch

/**
 * 聊天页：左侧抽屉（历史任务与功能入口）+ 顶栏、对话列表和底部输入栏。
 * 能力中心带回的预填内容写入输入框后即被消费。
 */
@Composable
fun V2ChatRoute(
    onOpenSettings: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenMySkills: () -> Unit,
    abilityCenterPrefillKey: String?,
    onConsumeAbilityCenterPrefill: () -> Unit,
    onOpenQuickCommands: () -> Unit = {},
    onOpenSkillMarket: () -> Unit = {},
    onOpenAbilityCenter: () -> Unit = {},
) {
    val viewModel: V2ChatViewModel = viewModel()
    val uiState = viewModel.uiState.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(abilityCenterPrefillKey) {
        if (abilityCenterPrefillKey != null) {
            viewModel.updateInputText(abilityCenterPrefillKey)
            onConsumeAbilityCenterPrefill()
        }
    }

    // 离开聊天页的入口先关抽屉，返回时抽屉是收起的
    fun leave(open: () -> Unit): () -> Unit = {
        scope.launch { closeDrawer(drawerState) }
        open()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            V2DrawerContent(
                tasks = uiState.value.historyTasks,
                onNewChat = {
                    viewModel.newChat()
                    scope.launch { V2ChatRouteCloseDrawer(drawerState) }
                },
                onHistoryClick = { task ->
                    viewModel.openTask(task)
                    scope.launch { V2ChatRouteCloseDrawer(drawerState) }
                },
                onRenameTask = viewModel::renameTask,
                onDeleteTasks = viewModel::deleteTasks,
                onOpenSearch = leave(onOpenSearch),
                onOpenQuickCommands = leave(onOpenQuickCommands),
                onOpenSchedule = leave(onOpenSchedule),
                onOpenMySkills = leave(onOpenMySkills),
                onOpenSkillMarket = leave(onOpenSkillMarket),
                onOpenAbilityCenter = leave(onOpenAbilityCenter),
            )
        },
    ) {
        V2ChatRouteBoxContent(
            scope = scope,
            drawerState = drawerState,
            viewModel = viewModel,
            onOpenSettings = onOpenSettings,
            uiState = uiState,
            context = context,
        )
    }
}
