/*
 * Renders the chat app bar: its TTS toggle reflects UI state, and clicks open the drawer, flip TTS
 * in the view model, or open settings.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fenmerel.screenpal_android.ui_v2.component.V2AppBar
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun V2ChatAppBarContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: V2ChatViewModel,
    onOpenSettings: () -> Unit,
    uiState: State<V2ChatUiState>,
) {
    // Reading the state's value here makes the bar recompose when TTS changes.
    val ttsEnabled = uiState.value.isTtsEnabled

    V2AppBar(
        ttsEnabled = ttsEnabled,
        onMenuClick = { scope.launch { drawerState.open() } },
        onTtsToggle = viewModel::toggleTtsEnabled,
        onSettingsClick = onOpenSettings,
    )
}
