/*
 * Wraps the skill edit form's Cancel and Save actions in a Material 3 bottom app bar that is shown
 * only once loading has finished. It passes every parameter unchanged to
 * UserSkillEditBottomBarContent, which builds and saves the skill. The MutableState holders belong
 * to the calling screen, so writes made by the content, such as setting hasAttemptedSave, go
 * straight back into the screen's state.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

// Bottom bar of the skill edit screen, hidden while loading
@Composable
internal fun UserSkillEditBottomBar(
    isLoading: MutableState<Boolean>,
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
    // Because isLoading.value is read during composition, a change to it recomposes this function
    // and adds or removes the whole bar. While it is true nothing is emitted, so Save cannot be
    // pressed before loading ends.
    if (!isLoading.value) {
        // Using the background color as the container color, with zero tonal elevation, makes the
        // bar take on the screen's background color.
        BottomAppBar(
            containerColor = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp
        ) {
            // BottomAppBar's content lambda runs in RowScope, which is the receiver the content
            // extension needs for its Modifier.weight calls.
            UserSkillEditBottomBarContent(
                onBack = onBack,
                isFormValid = isFormValid,
                context = context,
                targetAppsInput = targetAppsInput,
                packageToAppNameMap = packageToAppNameMap,
                gson = gson,
                viewModel = viewModel,
                skillInstructionSets = skillInstructionSets,
                skillId = skillId,
                name = name,
                description = description,
                instructionValue = instructionValue,
                allTools = allTools,
                hasAttemptedSave = hasAttemptedSave,
                existingSkill = existingSkill
            )
        }
    }
}
