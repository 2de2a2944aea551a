/*
 * Renders the instruction-set group of the skill editor as a collapsible section. Its header shows
 * how many sets there are, and the body is InstructionSetManagerContent, which receives the same
 * add, edit and delete callbacks. The expanded flag is the only state, and tapping the header row
 * flips it. InstructionSetCard shows one set as a card with edit and delete buttons. Its callbacks
 * take no arguments, so whoever builds a card must bind the set into them first.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet

/**
 * 技能编辑页的「按键集」分组：标题行可折叠，展开时显示 [InstructionSetManagerContent]。
 */
@Composable
fun InstructionSetManagerSection(
    instructionSets: List<SkillInstructionSet>,
    onAdd: () -> Unit,
    onEdit: (SkillInstructionSet) -> Unit,
    onDelete: (SkillInstructionSet) -> Unit,
) {
    // The section starts expanded. rememberSaveable keeps the choice through configuration changes
    // and saved-state restore, which plain remember would lose.
    var expanded by rememberSaveable { mutableStateOf(true) }
    Column(Modifier.fillMaxWidth()) {
        // The whole row is the toggle, not just the arrow icon.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count comes from the full list passed in; for example, three sets show 3 in the
            // parentheses.
            Text(
                "按键集（${instructionSets.size}）",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f)
            )
            // An up arrow means the body is showing. The content description switches with it
            // (collapse or expand), so accessibility services announce what a tap would do.
            Icon(
                if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = if (expanded) "收起" else "展开"
            )
        }
        // AnimatedVisibility slides the body in and out, and it drops the content from composition
        // once the exit animation ends.
        AnimatedVisibility(visible = expanded) {
            InstructionSetManagerContent(onAdd, instructionSets, onEdit, onDelete)
        }
    }
}

/** 一个按键集：名称、步数与说明，右侧编辑、删除。 */
@Composable
fun InstructionSetCard(
    instructionSet: SkillInstructionSet,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(instructionSet.name, style = MaterialTheme.typography.titleSmall)
                // The subtitle is the localized step count. " · description" is appended only when
                // the description has non-blank text, so a blank description adds nothing.
                Text(
                    stringResource(R.string.steps_count, instructionSet.steps.size) +
                        if (instructionSet.description.isNotBlank()) " · ${instructionSet.description}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The row has start, top and bottom padding but none at the end, so the two icon
            // buttons sit flush at the card's right side.
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑按键集") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除按键集") }
        }
    }
}
