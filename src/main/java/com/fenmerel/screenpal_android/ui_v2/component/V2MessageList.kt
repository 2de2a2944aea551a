package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.core.agent.AgentChatMessage
import com.fenmerel.screenpal_android.ui_v2.design.V2Spacing

/**
 * 对话气泡列表。用户消息靠右，可重新执行；助手消息靠左，可点赞或点踩；
 * 错误消息以红色显示，可关闭。[footer] 显示在最后一条消息之后。
 */
@Composable
fun V2MessageList(
    messages: List<AgentChatMessage>,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    onMessageFeedback: (AgentChatMessage, Int) -> Unit,
    onResendMessage: (AgentChatMessage) -> Unit,
    onMessageDismiss: (AgentChatMessage) -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
    footer: String? = null,
) {
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(V2Spacing.sm),
    ) {
        items(messages, key = { it.id }) { message ->
            V2MessageBubble(message, onMessageFeedback, onResendMessage, onMessageDismiss)
        }
        footer?.let {
            item {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = V2Spacing.margin),
                )
            }
        }
    }
}

@Composable
private fun V2MessageBubble(
    message: AgentChatMessage,
    onMessageFeedback: (AgentChatMessage, Int) -> Unit,
    onResendMessage: (AgentChatMessage) -> Unit,
    onMessageDismiss: (AgentChatMessage) -> Unit,
) {
    val isUser = message.role == "user"
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = V2Spacing.margin),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = when {
                message.isError -> colors.errorContainer
                isUser -> colors.primaryContainer
                else -> colors.surfaceVariant
            },
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = message.content,
                    color = if (message.isError) colors.onErrorContainer else colors.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f, fill = false).padding(horizontal = 14.dp, vertical = 10.dp),
                )
                if (message.isError) {
                    IconButton(onClick = { onMessageDismiss(message) }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "关闭", tint = colors.error)
                    }
                }
            }
        }
        Row {
            if (isUser) {
                IconButton(onClick = { onResendMessage(message) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Refresh, contentDescription = "重新执行", tint = colors.outline)
                }
            } else if (!message.isError) {
                IconButton(onClick = { onMessageFeedback(message, 1) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.ThumbUp, contentDescription = "有帮助",
                        tint = if (message.feedback == 1) colors.primary else colors.outline)
                }
                IconButton(onClick = { onMessageFeedback(message, -1) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.ThumbDown, contentDescription = "没帮助",
                        tint = if (message.feedback == -1) colors.error else colors.outline)
                }
            }
        }
    }
}
