package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R

/**
 * 展开的多行编辑器：顶部收起按钮，中间输入区，底部麦克风和发送。发送后收起编辑器。
 */
@Composable
fun V2InputBarSheetContent(
    inputText: String,
    onInputChange: (String) -> Unit,
    editorFocusRequester: FocusRequester,
    showEditor: MutableState<Boolean>,
    isSending: Boolean,
    isProcessingVoice: Boolean,
    handleVoiceToggle: () -> Unit,
    onSend: () -> Unit,
    sendEnabled: Boolean,
    isListening: Boolean,
) {
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showEditor.value = false }) {
                Icon(Icons.Default.CloseFullscreen, contentDescription = "收起编辑")
            }
        }
        BasicTextField(
            value = inputText,
            onValueChange = onInputChange,
            modifier = Modifier.weight(1f).fillMaxWidth().focusRequester(editorFocusRequester),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            IconButton(onClick = handleVoiceToggle, enabled = !isSending && !isProcessingVoice) {
                Icon(if (isListening) Icons.Default.Stop else Icons.Default.Mic, contentDescription = stringResource(R.string.voice_input))
            }
            IconButton(
                onClick = {
                    onSend()
                    showEditor.value = false
                },
                enabled = sendEnabled,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send_task))
            }
        }
    }
}
