/*
 * Shows one generated step as a card that switches between a read view and an inline editor. Edits
 * are held in local remembered drafts and reach the caller only when Done is pressed. Coordinates
 * are parsed from the step's params JSON, once for each params string. onDelete is called
 * directly, with no confirmation.
 */
package com.fenmerel.screenpal_android.ui.screen.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import org.json.JSONObject

/**
 * 生成的一个步骤：序号、类型、说明和点击坐标。编辑时可改说明、序号（从 1 开始）和坐标（"x,y"，留空表示没有），
 * 点“完成”后以（说明、从 0 开始的位置、坐标）交给 [onCompleteEdit]。
 */
@Composable
fun StepCard(
    step: InstructionStepEntity,
    index: Int,
    onDelete: () -> Unit,
    onCompleteEdit: (String, Int, Pair<Int, Int>?) -> Unit
) {
    // Params that cannot be parsed fall back to an empty object, so the card shows no coordinates
    // instead of failing.
    val params = remember(step.params) { runCatching { JSONObject(step.params) }.getOrDefault(JSONObject()) }
    // Both keys must be present, and optInt gives 0 for a non-numeric value. Example:
    // {"x":120,"y":300} gives "120,300".
    val coordinates = if (params.has("x") && params.has("y")) "${params.optInt("x")},${params.optInt("y")}" else ""
    var isEditing by remember { mutableStateOf(false) }
    // Each keyed draft resets when its source value changes. For example, a new index after a
    // reorder replaces an unsaved position edit.
    var description by remember(step.description) { mutableStateOf(step.description) }
    var position by remember(index) { mutableStateOf((index + 1).toString()) }
    var coordinateText by remember(coordinates) { mutableStateOf(coordinates) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("步骤 ${index + 1} · ${step.type}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                IconButton(onClick = { isEditing = !isEditing }) { Icon(Icons.Default.Edit, contentDescription = "编辑步骤") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除步骤") }
            }
            if (!isEditing) {
                Text(step.description, style = MaterialTheme.typography.bodyMedium)
                if (coordinates.isNotEmpty()) Text("坐标：$coordinates", style = MaterialTheme.typography.bodySmall)
            } else {
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("步骤说明") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(position, { position = it }, Modifier.weight(1f), label = { Text("序号") }, singleLine = true)
                    OutlinedTextField(coordinateText, { coordinateText = it }, Modifier.weight(1f), label = { Text("坐标 x,y") }, singleLine = true)
                }
                // The coordinate text is split on ASCII or full-width commas, and parts that are
                // not integers are dropped; only exactly two numbers make a point. Example:
                // "12，34" gives 12 to 34, and "12" gives null. The position is converted to
                // zero-based, and non-numeric input keeps the current index. Example: "3" sends 2,
                // and "abc" at index 4 sends 4.
                TextButton(onClick = {
                    val point = coordinateText.split(",", "，").mapNotNull { it.trim().toIntOrNull() }
                    onCompleteEdit(
                        description,
                        (position.trim().toIntOrNull() ?: (index + 1)) - 1,
                        if (point.size == 2) point[0] to point[1] else null
                    )
                    isEditing = false
                }) { Text("完成") }
            }
        }
    }
}
