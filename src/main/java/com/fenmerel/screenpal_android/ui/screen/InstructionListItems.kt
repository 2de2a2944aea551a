/*
 * Wraps the instruction list, the view model, the navigation callback, a context and the
 * publish-dialog state as a receiver function for a LazyListScope, so a lazy list can add the
 * instruction rows through instructionListItems. The same MutableState objects are passed through
 * rather than rebuilt, so any value written to them is seen by whoever created them.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

internal class InstructionListItems(
    private val list: List<InstructionSetEntity>,
    private val model: InstructionViewModel,
    private val onNavigateToEdit: (String) -> Unit,
    private val context: Context,
    private val instructionToPublish: MutableState<InstructionSetEntity?>,
    private val publishTitle: MutableState<String>,
    private val publishAuthor: MutableState<String>,
    private val showPublishDialog: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    /**
     * No work happens here; the captured values are forwarded in order, with the scope appended
     * last.
     */
    override fun invoke(scope: LazyListScope) {
        // The four states are the publish dialog's: instruction, title, author and visibility.
        instructionListItems(
            this.list,
            this.model,
            this.onNavigateToEdit,
            this.context,
            this.instructionToPublish,
            this.publishTitle,
            this.publishAuthor,
            this.showPublishDialog,
            scope
        )
    }
}
