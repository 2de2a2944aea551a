/*
 * Renders a task's note as a full-width outlined card followed by a 16dp gap inside a lazy list
 * item. Nothing is emitted when the task has no state or its note is null, empty or only
 * whitespace.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.data.preference.Task

internal class TaskNoteCard(private val task: Task) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val note = task.state?.note
        // The spacer is inside this branch, so a hidden note leaves no stray gap in the list.
        if (!note.isNullOrBlank()) {
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.outlinedCardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.2f)
                ),
                content = { Text(text = note, modifier = Modifier.padding(16.dp)) }
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
