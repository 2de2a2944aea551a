/*
 * Lays out the chat screen as a full-size Box with two layers. The first is a Scaffold holding the
 * app bar and either the empty-state body or the message list. The second is a bottom-aligned
 * Surface holding the input area. The Scaffold gets zero window insets, so it applies none itself,
 * while the Surface lifts itself above the keyboard with imePadding. Keyboard visibility is worked
 * out once here from the IME inset and passed down, and list callbacks go straight to the view
 * model.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ui_v2.component.V2ChatListView
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 聊天页内容 Box：主内容 Scaffold（顶栏 + 聊天列表）与底部输入栏。
 * 底部输入栏用 .imePadding() 锚定 IME 顶部。
 */
@Composable
internal fun V2ChatRouteBoxContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: V2ChatViewModel,
    onOpenSettings: () -> Unit,
    uiState: androidx.compose.runtime.State<com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatUiState>,
    context: android.content.Context
) {
    // The Surface is a later child of this Box, so it is drawn over the bottom of the Scaffold
    // rather than placed below it.
    Box(modifier = Modifier.fillMaxSize()) {
        // 声明式键盘可见性检测
        val density = androidx.compose.ui.platform.LocalDensity.current
        // Reading the IME inset during composition makes this recompose as the keyboard moves; the
        // value is in pixels, for example 0 when hidden and a positive height such as 900 while
        // shown.
        val imeBottom = WindowInsets.ime.getBottom(density)
        // Any positive inset counts as visible, so this turns true on the first frame of the
        // opening animation and false only once the keyboard has fully closed.
        val isImeVisible = imeBottom > 0

        // ── 主内容区（Scaffold + 聊天列表）──
        Scaffold(
            topBar = {
                V2ChatAppBarContent(
                    scope = scope,
                    drawerState = drawerState,
                    viewModel = viewModel,
                    onOpenSettings = onOpenSettings,
                    uiState = uiState,
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0), // Scaffold 不自动应用 insets，各内容区域自行处理
        ) { innerPadding ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(innerPadding)
            ) {
                // 聊天列表占满剩余空间
                if (uiState.value.messages.isEmpty()) V2ChatRouteBody(PaddingValues(0.dp), viewModel, context, uiState) else
                V2ChatListView(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    messages = uiState.value.messages,
                    currentMessageIndex = uiState.value.currentMessageIndex,
                    currentResponseIndex = uiState.value.currentResponseIndex,
                    messageVersion = uiState.value.messageVersion,
                    activeWebSearchQuery = uiState.value.activeWebSearchQuery,
                    disclaimerText = "Please verify medicine and other content with experts",
                    onMessageDismiss = viewModel::dismissRedMessage,
                    onMessageFeedback = viewModel::onMessageFeedback,
                    onResendMessage = { message -> viewModel.reExecuteTask(message.content) },
                )
            }
        }

        // ── 底部输入栏 + 免责声明（imePadding 锚定 IME 顶部）──
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding(),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // The flag is only forwarded here; the surface content uses it to hide its disclaimer
            // while the keyboard is up.
            V2ChatRouteSurfaceContent(
                viewModel = viewModel,
                isImeVisible = isImeVisible,
                uiState = uiState,
            )
        }
    }
}
