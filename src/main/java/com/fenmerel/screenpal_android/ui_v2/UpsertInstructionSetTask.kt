/*
 * Saves an instruction set into a skill through the view model and reports the outcome with a
 * toast. On success it records the set as last saved, clears the pending recording and editing
 * state, then leaves the screen; on failure it stays put.
 */
package com.fenmerel.screenpal_android.ui_v2

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

suspend fun upsertInstructionSetTask(
    model: UserSkillViewModel,
    skillIdFromNav: String,
    instructionSet: SkillInstructionSet,
    context: Context,
    navController: NavHostController
) {
    val ok = model.upsertInstructionSetToSkill(skillIdFromNav, instructionSet)
    if (ok) {
        ToastUtils.show(context, "按键集已添加", Toast.LENGTH_SHORT)
        // The pending state is cleared only after a successful save, so a failed save leaves it in
        // place.
        model.setLastSavedInstructionSet(skillIdFromNav, instructionSet)
        model.clearPendingRecordedSteps()
        model.clearPendingRecordingResult()
        model.clearPendingEditingInstructionSet()
        navController.popBackStack()
    } else {
        ToastUtils.show(context, "添加按键集失败", Toast.LENGTH_SHORT)
    }
}
