/*
 * Builds the instruction-set edit screen for one skill from whatever the view model holds pending:
 * a finished recording result, an instruction set already being edited, or bare recorded steps.
 * Those pending values are read once through remember, so later changes in the view model don't
 * reshape an open screen. On save, the edited actions become InstructionSteps that either replace
 * the existing set's name and steps or form a new set. The upsert then runs in a coroutine scoped
 * to this composition.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.data.model.InstructionStep
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.recording.recordingResultFromSteps
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.ui_v2.upsertInstructionSetTask
import kotlinx.coroutines.launch

/**
 * 技能编辑器的按键集编辑（路由 instructionSetEdit/{skillId}）：编辑刚录好的结果或已有的按键集，
 * 保存为技能的按键集。
 */
@Composable
fun RecordingSkillEditRoute(model: UserSkillViewModel, skillId: String, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val editing = remember { model.pendingEditingInstructionSet }
    // Preference order is pendingRecordingResult, then the edited set's steps, then
    // pendingRecordedSteps. Steps are rebuilt into a result from (type, params, delayMs) triples,
    // so editing a set with 3 steps and no pending result yields a 3-action result.
    val result = remember {
        model.pendingRecordingResult
            ?: (editing?.steps ?: model.pendingRecordedSteps)?.let { steps ->
                recordingResultFromSteps(steps.map { Triple(it.type, it.params, it.delayMs) })
            }
    }
    // With nothing to edit, the pop runs once from LaunchedEffect(Unit) instead of during
    // composition, and the early return skips the editor.
    if (result == null) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }
    RecordingEditScreen(
        recordingResult = result,
        onBack = { navController.popBackStack() },
        initialTitle = editing?.name ?: "",
        onSave = { title, edited ->
            val steps = edited.actions.mapIndexed { index, action ->
                InstructionStep(
                    stepOrder = index,
                    type = action.actionType,
                    params = action.paramsJson,
                    description = action.actionType,
                    delayMs = action.delayBefore
                )
            }
            val instructionSet = if (editing != null) {
                // copy keeps every other field of the set being edited, so only its name and steps
                // change.
                editing.copy(name = title, steps = steps)
            } else {
                // A new set gets a fixed description, and its title comes from the editor, which
                // starts blank here.
                SkillInstructionSet(name = title, description = "录制生成", steps = steps)
            }
            scope.launch { upsertInstructionSetTask(model, skillId, instructionSet, context, navController) }
        }
    )
}
