/*
 * Shows the skill editor's instruction-set list inside a lazy list item and wires up its add, edit
 * and remove callbacks. Adding checks permissions through the operation guard, then clears the
 * view model's three pending fields and starts the recording service. Editing stores the chosen
 * set as pending and navigates away. Removing changes the shared list state at once, then, if
 * there is a skill id, asks the view model to remove the set and restores the earlier list on
 * failure.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.recording.RecordingService
import com.fenmerel.screenpal_android.ui.component.InstructionSetManagerSection
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel
import com.fenmerel.screenpal_android.util.AccessibilityServiceHelper
import com.fenmerel.screenpal_android.util.OperationCheckFailure
import com.fenmerel.screenpal_android.util.OperationGuard
import com.fenmerel.screenpal_android.util.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * スキル編集画面の LazyColumn の item 内で、手順セット一覧（[InstructionSetManagerSection]）を表示するコンテンツ。
 * 手順の追加（録画開始）・編集・スキルからの削除を扱う。
 */
internal class SkillItemContent(
    private val coroutineScope: CoroutineScope,
    private val operationGuard: OperationGuard,
    private val context: Context,
    private val viewModel: UserSkillViewModel,
    private val onNavigateToInstructionSetEdit: () -> Unit,
    private val skillInstructionSets: MutableState<List<SkillInstructionSet>>,
    private val skillId: String?,
) {
/**
 * As an operator extension on LazyItemScope, an instance is called like a function inside a
 * LazyColumn item block.
 */
@Composable
operator fun LazyItemScope.invoke() {
                            InstructionSetManagerSection(
                                skillInstructionSets.value,
                                // 手順の追加: 権限を確認してから録画を開始する
                                {
                                            // The check and its result handling run in a launched
                                            // coroutine, so the click handler returns at once.
                                            coroutineScope.launch {
                                                // Only the record-audio permission is requested
                                                // here; accessibility and overlay checks are turned
                                                // off.
                                                val result = operationGuard.checkWithResult(
                                                    needAccessibility = false,
                                                    needOverlayPermission = false,
                                                    needRecordAudioPermission = true,
                                                    allowMissingAudioKeyForRecording = true
                                                )
                                                if (result.passed) {
                                                    // All three pending fields are cleared so that an
                                                    // edit target or recording left from earlier does
                                                    // not carry into the new recording.
                                                    viewModel.pendingEditingInstructionSet = null
                                                    viewModel.pendingRecordedSteps = null
                                                    viewModel.pendingRecordingResult = null
                                                    RecordingService.start(context, "skill_editor")
                                                    ToastUtils.show(context, context.getString(R.string.recording_control_started), Toast.LENGTH_LONG)
                                                } else {
                                                    // Accessibility and overlay failures open the
                                                    // matching system settings; every other failure
                                                    // value goes to the empty branch, and this code
                                                    // gives no feedback.
                                                    when (result.failure) {
                                                        OperationCheckFailure.ACCESSIBILITY_NOT_READY ->
                                                            AccessibilityServiceHelper.goToAccessibilitySettings(context)
                                                        OperationCheckFailure.OVERLAY_DENIED -> {
                                                            // The package URI opens the overlay permission page
                                                            // for this app, not the general list.
                                                            val intent = Intent(
                                                                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                                Uri.parse("package:${context.packageName}")
                                                            )
                                                            context.startActivity(intent)
                                                        }
                                                        else -> {}
                                                    }
                                                }
                                            }
                                },
                                { instructionSet ->
                                    // 手順編集画面へ
                                    viewModel.pendingEditingInstructionSet = instructionSet
                                    // Unlike the add path, this keeps the chosen set as pending
                                    // and clears only the recorded steps and result.
                                    viewModel.pendingRecordedSteps = null
                                    viewModel.pendingRecordingResult = null
                                    onNavigateToInstructionSetEdit()
                                },
                                // スキルから削除してローカルStateを即時反映
                                { instructionSet ->
                                    val previousSets = skillInstructionSets.value
                                    // Filtering by id removes every entry with that id, so
                                    // duplicates are removed together.
                                    val updatedSets = skillInstructionSets.value.filter { it.id != instructionSet.id }
                                    // State is updated before the removal call so the row
                                    // disappears at once, keeping previousSets for rollback.
                                    skillInstructionSets.value = updatedSets
                                    // スキルIDがある場合のみスキルから削除し、失敗時は元の一覧に戻す
                                    skillId?.let { id ->
                                        coroutineScope.launch {
                                            // For example, with [A, B, C] and B removed, [A, C]
                                            // shows at once; if this returns false, [A, B, C] is
                                            // restored, which also overwrites any change made to
                                            // the list in the meantime.
                                            val success = viewModel.removeInstructionSetFromSkill(id, instructionSet.id)
                                            if (success) {
                                                ToastUtils.show(context, context.getString(R.string.instruction_set_deleted), Toast.LENGTH_SHORT)
                                            } else {
                                                skillInstructionSets.value = previousSets
                                                ToastUtils.show(context, context.getString(R.string.delete_instruction_set_failed), Toast.LENGTH_SHORT)
                                            }
                                        }
                                    } ?: run {
                                        // With a null skill id, only the local list changes, and
                                        // the success toast is still shown.
                                        ToastUtils.show(context, context.getString(R.string.instruction_set_deleted), Toast.LENGTH_SHORT)
                                    }
                                },
                            )
}
}
