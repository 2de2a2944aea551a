/*
 * Stacks an optional search-keyword banner over the message list. It owns the list's scroll state
 * so it can jump to the bottom, and scrolling is keyed on messageVersion rather than on the list
 * itself.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.core.agent.AgentChatMessage
import com.fenmerel.screenpal_android.ui_v2.design.V2Spacing

/**
 * 聊天列表：消息气泡（见 [V2MessageList]），消息变化时滚到最底；
 * 联网搜索进行中时在顶部显示关键词，列表末尾是免责声明 [disclaimerText]。
 * [currentMessageIndex]、[currentResponseIndex] 为正在执行的用户消息与最新回复。
 */
@Composable
fun V2ChatListView(
    modifier: Modifier = Modifier,
    messages: List<AgentChatMessage>,
    currentMessageIndex: Int,
    currentResponseIndex: Int,
    messageVersion: Int,
    activeWebSearchQuery: String?,
    disclaimerText: String,
    onMessageDismiss: (AgentChatMessage) -> Unit,
    onMessageFeedback: (AgentChatMessage, Int) -> Unit = { _, _ -> },
    onResendMessage: (AgentChatMessage) -> Unit = {},
) {
    val listState = rememberLazyListState()
    // Restarts only when messageVersion changes, so the caller must bump it to trigger a scroll; a
    // new messages list with the same version does not scroll.
    LaunchedEffect(messageVersion) {
        // Takes the largest of the three indices, so a current index past the end of the list
        // still counts. For example, 5 messages with indices 2 and 4 give last = 4 and a scroll to
        // item 5. If all three are negative, there is no scroll.
        val last = maxOf(messages.lastIndex, currentMessageIndex, currentResponseIndex)
        if (last >= 0) listState.animateScrollToItem(last + 1)
    }
    Column(modifier = modifier) {
        activeWebSearchQuery?.let {
            Text(
                "正在搜索：$it",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = V2Spacing.margin, vertical = V2Spacing.xs),
            )
        }
        // weight(1f) gives the list all the height left under the banner, and the 160.dp bottom
        // padding lets the last items scroll up by that much.
        V2MessageList(
            messages = messages,
            contentPadding = PaddingValues(top = V2Spacing.sm, bottom = 160.dp),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onMessageFeedback = onMessageFeedback,
            onResendMessage = onResendMessage,
            onMessageDismiss = onMessageDismiss,
            listState = listState,
            footer = disclaimerText,
        )
    }
}
