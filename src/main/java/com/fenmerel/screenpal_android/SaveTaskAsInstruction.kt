/*
 * Turns a task into an instruction set through the view model and reports the outcome in a short
 * toast. Any exception from the save is caught and shown as a failure toast, so it never reaches
 * the caller.
 */
package com.fenmerel.screenpal_android

import android.content.Context
import android.widget.Toast
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.util.ToastUtils

internal suspend fun saveTaskAsInstruction(
    instructionViewModel: InstructionViewModel,
    task: Task,
    context: Context
) {
    try {
        instructionViewModel.createInstructionFromTask(task)
        ToastUtils.show(context, context.getString(R.string.instruction_set_saved), Toast.LENGTH_SHORT)
    } catch (e: Exception) {
        // A null exception message is formatted as an empty string.
        ToastUtils.show(
            context,
            context.getString(R.string.save_failed_format, e.message ?: ""),
            Toast.LENGTH_SHORT
        )
    }
}
