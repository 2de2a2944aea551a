/*
 * Renders one recording from a lazy list as a Material 3 card showing its title, its step count
 * and, when present, its device info, and reports a tap through onSelect. The class holds the
 * whole list of set and step pairs plus the callback. The lazy list calls it with an item scope
 * and an index, and the index picks which pair to draw.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity

/** Renders one recording of the import list as a clickable card. */
class ImportRecordingItemContent(
    private val items: List<Pair<InstructionSetEntity, List<InstructionStepEntity>>>,
    private val onSelect: (InstructionSetEntity, List<InstructionStepEntity>) -> Unit,
) {

    /**
     * As an operator, invoke lets an instance be called like a composable function. The index must
     * be within the bounds of items, or the list access throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The click lambda below captures both parts of this pair, so a tap reports exactly the
        // set and steps shown on this card.
        val (setEntity, steps) = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(setEntity, steps) },
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = setEntity.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // The step count goes into the steps_count format string; for example, three steps
                // pass 3, and an empty step list passes 0.
                Text(
                    text = stringResource(R.string.steps_count, steps.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An empty or whitespace-only deviceInfo skips both the spacer and the text, so
                // the card keeps just its two lines.
                if (setEntity.deviceInfo.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    // The 0.7 alpha shows the device line dimmer than the step count above it.
                    Text(
                        text = stringResource(R.string.device_size_format, setEntity.deviceInfo),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    )
                }
            }
        }
    }
}
