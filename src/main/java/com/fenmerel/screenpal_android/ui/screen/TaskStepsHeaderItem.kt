/*
 * Emits the bold small-title header above a task's step list, followed by an 8dp gap.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.Task

internal class TaskStepsHeaderItem(private val task: Task) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The step count fills the execution_steps string's format argument, so a task with three
        // steps passes 3. A task with no steps still shows the header with 0.
        Text(
            stringResource(R.string.execution_steps, task.steps.size),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}
