/*
 * Draws the Cancel and Save buttons and, on Save, turns the edit form's state into a
 * UserSkillEntity that it hands to the view model. Save first records that a save was attempted
 * and stops with a toast if the form is invalid. Otherwise it reads the target packages one per
 * line and maps each one to a display name. It then serializes that map, the tool list and the
 * instruction sets to JSON. When skillId is given it copies the existing skill; otherwise it
 * creates a new skill with a random UUID. onBack is called as soon as saveSkill returns.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.util.ToastUtils
import java.util.UUID

// Content of the bottom action bar: Cancel and Save buttons
@Composable
internal fun RowScope.UserSkillEditBottomBarContent(
    onBack: () -> Unit,
    isFormValid: Boolean,
    context: Context,
    targetAppsInput: MutableState<String>,
    packageToAppNameMap: MutableState<Map<String, String>>,
    gson: Gson,
    viewModel: UserSkillViewModel,
    skillInstructionSets: MutableState<List<SkillInstructionSet>>,
    skillId: String?,
    name: MutableState<String>,
    description: MutableState<String>,
    instructionValue: MutableState<TextFieldValue>,
    allTools: List<String>,
    hasAttemptedSave: MutableState<Boolean>,
    existingSkill: MutableState<UserSkillEntity?>
) {
    // Both buttons use weight(1f), so after the 16 dp side padding and the 16 dp gap they split
    // the remaining width equally.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Cancel Button
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(18.dp),
            content = {
                Text(
                    "Cancel",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(4.dp)
                )
            }
        )

        // Save Button
        Button(
            onClick = {
                // Mark that a save was attempted
                hasAttemptedSave.value = true

                // Check validity
                if (!isFormValid) {
                    // hasAttemptedSave was already set to true above, so it stays true after a
                    // rejected attempt even though nothing is saved. The message comes from a
                    // string resource rather than a literal.
                    ToastUtils.show(context, context.getString(R.string.please_complete_required_fields), Toast.LENGTH_SHORT)
                    // The label returns only from the onClick lambda passed to Button. No entity
                    // is built, onBack is not called, and the screen stays open.
                    return@Button
                }

                // Build and save the skill
                val appPackages = targetAppsInput.value.split("\n")
                    .map { it.trim() }.filter { it.isNotBlank() }
                val appDisplayMap = appPackages.associateWith { pkg ->
                    packageToAppNameMap.value[pkg] ?: pkg
                }
                val targetAppsJson = gson.toJson(appDisplayMap)
                val instructionJson = viewModel.serializeInstructionSets(skillInstructionSets.value)

                val skillEntity = if (skillId != null) {
                    // When editing, the loaded entity is the base for the copy. If existingSkill
                    // is still null, a minimal entity built from the form values is used instead,
                    // so the result still keeps id = skillId. Any field that neither this
                    // constructor call nor the copy sets takes whatever default UserSkillEntity
                    // declares. allowedTools is written as a JSON array, for example ["a","b"] for
                    // allTools a and b.
                    val original = existingSkill.value ?: UserSkillEntity(
                        id = skillId,
                        name = name.value,
                        description = description.value,
                        targetApps = targetAppsJson,
                        instruction = instructionValue.value.text
                    )
                    // Fields not listed here, such as createdAt, are kept from the stored skill.
                    // For input "com.a\n \ncom.b "
                    // with only com.a named "A", both target fields get
                    // {"com.a":"A","com.b":"com.b"}: blank lines are dropped and unknown packages
                    // map to themselves.
                    original.copy(
                        name = name.value,
                        description = description.value,
                        targetApps = targetAppsJson,
                        targetApps2 = gson.toJson(appDisplayMap),
                        instruction = instructionValue.value.text,
                        allowedTools = gson.toJson(allTools),
                        instructionSets = instructionJson,
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    // A new skill gets a fresh random UUID string as its id. createdAt and
                    // updatedAt each call currentTimeMillis separately, so updatedAt can be a
                    // millisecond later than createdAt.
                    UserSkillEntity(
                        id = UUID.randomUUID().toString(),
                        name = name.value,
                        description = description.value,
                        targetApps = targetAppsJson,
                        targetApps2 = gson.toJson(appDisplayMap),
                        instruction = instructionValue.value.text,
                        allowedTools = gson.toJson(allTools),
                        instructionSets = instructionJson,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                }

                viewModel.saveSkill(skillEntity)
                onBack()
            },
            modifier = Modifier.weight(1f),
            enabled = true,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.White
            ),
            shape = RoundedCornerShape(18.dp),
            content = { Text("Save", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(4.dp)) }
        )
    }
}
