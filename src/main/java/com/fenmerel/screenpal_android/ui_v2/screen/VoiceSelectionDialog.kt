package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.config.AliyunVoice

/**
 * 阿里云音色选择：列出 [AliyunVoice] 的全部音色，选中一项即回报它的 value 并关闭。
 */
@Composable
fun VoiceSelectionDialog(
    currentVoice: String,
    onVoiceSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val voices = AliyunVoice.entries
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.voice_package_aliyun_voice)) },
        text = {
            LazyColumn {
                items(
                    count = voices.size,
                    key = VoiceSelectionItemsKey({ it.value }, voices),
                    contentType = VoiceSelectionItemsContentType(VoiceSelectionItemsNullContentType, voices),
                ) { index ->
                    VoiceSelectionItemContent(voices, { onVoiceSelected(it.value) }, onDismiss, currentVoice)(this, index)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
