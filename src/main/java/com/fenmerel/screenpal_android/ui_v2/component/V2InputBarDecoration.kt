package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R

/**
 * 内联输入框的装饰：空内容时的提示、输入区、展开编辑器（多于 3 行时出现）、麦克风和发送按钮。
 */
@Composable
fun V2InputBarDecoration(
    innerTextField: @Composable () -> Unit,
    shouldExpand: Boolean,
    isListening: Boolean,
    isSending: Boolean,
    isProcessingVoice: Boolean,
    sendEnabled: Boolean,
    onSend: () -> Unit,
    inputText: String,
    inputHint: String,
    visualLineCount: MutableState<Int>,
    showEditor: MutableState<Boolean>,
    handleVoiceToggle: () -> Unit,
) {
    Row(verticalAlignment = if (shouldExpand) Alignment.Bottom else Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (inputText.isEmpty()) {
                Text(inputHint, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyLarge)
            }
            innerTextField()
        }
        if (shouldExpand && visualLineCount.value >= 3) {
            IconButton(onClick = { showEditor.value = true }) {
                Icon(Icons.Default.OpenInFull, contentDescription = "展开编辑")
            }
        }
        IconButton(onClick = handleVoiceToggle, enabled = !isSending && !isProcessingVoice) {
            Icon(
                if (isListening) Icons.Default.Stop else Icons.Default.Mic,
                contentDescription = stringResource(R.string.voice_input),
                tint = if (isListening) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onSend, enabled = sendEnabled) {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = stringResource(R.string.send_task),
                tint = if (sendEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            )
        }
    }
}
