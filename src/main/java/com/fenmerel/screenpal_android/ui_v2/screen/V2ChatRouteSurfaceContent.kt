/*
 * Builds the bottom input area as a column with three parts: the input bar, a disclaimer shown
 * only while the keyboard is hidden, and a spacer for the navigation bar. The input bar's values
 * are read from uiState on each recomposition. Each of its callbacks is built from the view model
 * by a helper call. The caller decides keyboard visibility and places this column above the
 * keyboard.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ui_v2.component.V2InputBar
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel

/**
 * 主 Surface 内部内容：输入栏 + 免责声明 + 导航条 spacer。
 */
@Composable
internal fun V2ChatRouteSurfaceContent(
            viewModel: V2ChatViewModel,
            isImeVisible: Boolean,
            uiState: State<V2ChatUiState>
) {
        // The closing spacer's height is the navigation bar inset minus the IME inset, never below
        // zero: with a 48 px bar and no keyboard it is 48 px, and with a 900 px keyboard it is 0,
        // because the parent's imePadding already lifts the column clear.
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 输入框（含麦克风 + 发送按钮）
            V2InputBar(
                modifier= Modifier.fillMaxWidth(),
                inputText= uiState.value.inputText,
                isSending= uiState.value.isSending,
                isListening= uiState.value.isListening,
                isProcessingVoice = uiState.value.isProcessingVoice,
                errorMessage = uiState.value.voiceError,
                isTaskRunning= uiState.value.isTaskRunning,
                thinkingContent= uiState.value.thinkingContent,
                onInputChange= InputTextSetter(viewModel),
                onSend= SendMessage(viewModel),
                onStopTask= StopTask(viewModel),
                onVoiceStart = StartVoiceInput(viewModel),
                onVoiceEnd = StopVoiceInput(viewModel),
                onInputFocus = InterruptVoiceInput(viewModel),
            )
            // 免责声明 — 键盘可见时隐藏，键盘收起时重新显示
            AnimatedVisibility(
                visible = !isImeVisible,
        ) {
                // AnimatedVisibility animates this text in and out as isImeVisible changes, so the
                // column shrinks while the keyboard is open.
                Text(text = "Please verify medicine and other content with experts",
                     style = com.fenmerel.screenpal_android.ui_v2.design.LocalV2Typography.current.bodySmall,
                     color = MaterialTheme.colorScheme.outline,
                     modifier = Modifier.fillMaxWidth().padding(horizontal = com.fenmerel.screenpal_android.ui_v2.design.V2Spacing.margin).padding(bottom = com.fenmerel.screenpal_android.ui_v2.design.V2Spacing.xs))
            }
            // 键盘关闭时挤开导航条，避免输入栏操作按钮落入系统手势区域。
            Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars.exclude(WindowInsets.ime)))
        }
}
