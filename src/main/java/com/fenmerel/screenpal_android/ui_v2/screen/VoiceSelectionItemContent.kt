/*
 * Draws one row of a lazy voice list: a radio button and the voice label, with the button selected
 * when the voice value equals currentVoice. A tap on the row or on the button reports the voice
 * first and then calls onDismiss.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.config.AliyunVoice

/**
 * currentVoice is compared with each voice's value, not with its label.
 */
class VoiceSelectionItemContent(val items: List<AliyunVoice>,
                                val onVoiceSelected: (AliyunVoice) -> Unit,
                                val onDismiss: () -> Unit,
                                val currentVoice: String) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The lazy list supplies index, and it must lie within items or this lookup throws.
		val voice = items[index]
		Row(modifier = Modifier.fillMaxWidth().clickable(onClick = { onVoiceSelected(voice); onDismiss() }).padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
			// The button repeats the row's click handler, so both tap targets select the voice and
			// close the same way.
			RadioButton(selected = voice.value == currentVoice, onClick = { onVoiceSelected(voice); onDismiss() })
			Spacer(modifier = Modifier.width(12.dp))
			Text(text = voice.label, style = MaterialTheme.typography.bodyLarge)
		}
	}
}
