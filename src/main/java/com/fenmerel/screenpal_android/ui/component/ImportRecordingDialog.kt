/*
 * Shows a dialog listing recorded instruction sets, each paired with its steps, and passes the
 * chosen pair to onSelect. Dismissing the dialog and pressing the cancel button both call
 * onDismiss. Whether the dialog closes after a pick is left to the caller.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity

/**
 * 「从录制导入」对话框：列出录制生成的按键集，点选一项即导入。
 */
@Composable
fun ImportRecordingDialog(
    recordings: List<Pair<InstructionSetEntity, List<InstructionStepEntity>>>,
    onSelect: (InstructionSetEntity, List<InstructionStepEntity>) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.select_recording_title)) },
        text = {
            if (recordings.isEmpty()) {
                // With an empty list only this hint is shown, and the key, content type and row
                // helpers below are never built.
                Text(stringResource(R.string.no_recordings_available), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Each row is keyed by its instruction set's id, so ids must be unique within
                // recordings, because a lazy list rejects repeated keys. The casts assume every
                // element is a Pair whose first value is an InstructionSetEntity.
                val key = ImportRecordingKey({ (it as Pair<*, *>).first.let { set -> (set as InstructionSetEntity).id } }, recordings)
                val contentType = ImportRecordingContentType(ImportRecordingNoContentType, recordings)
                val itemContent = ImportRecordingItemContent(recordings, onSelect)
                // The height is capped at 400dp, so a long list scrolls inside the dialog instead
                // of stretching it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are addressed by index. itemContent was built from the same recordings
                    // list, so this count and its lookups always agree.
                    items(count = recordings.size, key = key, contentType = contentType) { index ->
                        itemContent(this, index)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        shape = RoundedCornerShape(16.dp)
    )
}
