/*
 * Shows a single-line decimal text field followed by an "s" label for typing a length in seconds.
 * Each edit that fits the digit pattern is stored in the caller-owned inputText. When that text
 * parses and falls inside the current min–max range, it is converted to milliseconds and passed to
 * onDurationChange. Text outside the range stays visible but triggers no callback.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 *
 * 초 단위 길이 입력창
 *
 */
@Composable
internal fun TimelineDurationControlContent(
    minDurationState: State<Long>,
    maxDurationState: State<Long>,
    onDurationChange: (Long) -> Unit,
    inputText: MutableState<String>
) {
    // Read through delegation, so the range check inside onValueChange uses the bounds current at
    // each edit.
    val currentMinDuration by minDurationState
    val currentMaxDuration by maxDurationState

    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = inputText.value,
            onValueChange = { text ->
                if (text.isEmpty() || text.matches(Regex("^\\d*\\.?\\d{0,1}$"))) {
                    // The pattern allows digits with at most one decimal place, such as "12.5" or
                    // "3.". An edit like "12.55" is rejected, and the field keeps its old text.
                    inputText.value = text

                    // An empty string or a lone "." gives null here, so it is shown but fires no
                    // callback.
                    text.toDoubleOrNull()?.let { sec ->
                        val ms = (sec * 1000).toLong()
                        // For example, "2.5" gives 2500 ms, which is sent only if min ≤ 2500 ≤
                        // max, with both ends inclusive.
                        if (ms in currentMinDuration..currentMaxDuration) {
                            onDurationChange(ms)
                        }
                    }
                }
            },
            modifier = Modifier
                .width(64.dp),
            textStyle = MaterialTheme.typography.titleMedium.copy(
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
        )

        Text(
            text = "s",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
