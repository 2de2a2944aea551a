/*
 * Prepares and opens the publish dialog for one instruction set. It records the set, copies the
 * set's title into the title field and fills the author from the device model.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.os.Build
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

class InstructionPublishPrefill(
    private val instructionSet: InstructionSetEntity,
    private val instructionToPublish: MutableState<InstructionSetEntity?>,
    private val publishTitle: MutableState<String>,
    private val publishAuthor: MutableState<String>,
    private val showPublishDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        instructionToPublish.value = instructionSet
        publishTitle.value = instructionSet.title
        // The fallback name is used only when Build.MODEL comes back null.
        publishAuthor.value = Build.MODEL ?: "Android User"
        // The dialog flag is set last, after the fields hold their new values. Tags are not
        // touched, so text left from an earlier publish stays.
        showPublishDialog.value = true
    }
}
