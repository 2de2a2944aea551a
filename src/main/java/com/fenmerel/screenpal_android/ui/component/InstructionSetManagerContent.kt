/*
 * Renders a stateless manager for skill instruction sets: a full-width add button, then either a
 * faded hint when the list is empty or one card per set. The caller owns the list and the add,
 * edit and delete callbacks; each card's lambdas capture its own set, so the caller gets back the
 * exact item tapped.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.data.model.SkillInstructionSet

/**
 * As an AnimatedVisibilityScope extension, this can only be called inside AnimatedVisibility
 * content.
 */
@Composable
fun AnimatedVisibilityScope.InstructionSetManagerContent(
    onAdd: () -> Unit,
    instructionSets: List<SkillInstructionSet>,
    onEdit: (SkillInstructionSet) -> Unit,
    onDelete: (SkillInstructionSet) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(12.dp))

        OutlinedButton(
            onClick = onAdd,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
        ) { Text("添加按键集") }

        // Both branches open with the same 12dp spacer, so the gap below the button stays the
        // same.
        if (instructionSets.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                "暂无按键集，点击上方按钮创建",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Spacer(Modifier.height(12.dp))
            // Cards appear in list order, and each one, the last included, is followed by 8dp of
            // space.
            instructionSets.forEach { set ->
                InstructionSetCard(
                    instructionSet = set,
                    onEdit = { onEdit(set) },
                    onDelete = { onDelete(set) },
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
