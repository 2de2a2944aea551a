/*
 * Renders the chat route body and wires each UI event to a view model method. It shows either a
 * greeting or the message list, depending on whether the current state holds any messages. The
 * state is read through uiState.value inside the composable, so this body recomposes whenever that
 * State changes.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ui_v2.component.V2Greeting
import com.fenmerel.screenpal_android.ui_v2.component.V2MessageList
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

/**
 * Chat 主路由主体：无消息 → 欢迎页；有消息 → 气泡列表 + 重新执行。
 */
@Composable
fun V2ChatRouteBody(
    paddingValues: PaddingValues,
    model: V2ChatViewModel,
    context: Context,
    uiState: State<V2ChatUiState>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        // An empty message list shows the greeting, with the quick commands used as samples. A
        // single message is enough to switch to the list.
        if (uiState.value.messages.isEmpty()) {
            V2Greeting(
                samples = uiState.value.quickCommands,
                // 点击示例：新建对话并填入输入框
                onSampleClick = { sample ->
                    model.newChat()
                    model.updateInputText(sample)
                },
                onQuickCommandClick = model::runQuickCommand
            )
        } else {
            // The 100 dp bottom content padding keeps the last message 100 dp above the list's
            // bottom edge when scrolled to the end.
            V2MessageList(
                messages = uiState.value.messages,
                contentPadding = PaddingValues(bottom = 100.dp),
                modifier = Modifier.fillMaxSize(),
                onMessageFeedback = model::onMessageFeedback,
                onResendMessage = { message ->
                    val resent = model.reExecuteTask(message.content)
                    if (!resent) {
                        // reExecuteTask returns false when nothing was re-executed. In that case
                        // the user gets a toast rather than no feedback at all.
                        ToastUtils.show(context, "暂无可重新执行的任务")
                    }
                }
            )
        }
    }
}
