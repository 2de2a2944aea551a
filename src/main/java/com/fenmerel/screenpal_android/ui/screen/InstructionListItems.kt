package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel

/**
 * Fills a LazyListScope by passing every captured value unchanged to instructionListItems, with
 * the scope it is invoked with added last.
 */
internal class InstructionListItems(
    private val list: List<InstructionSetEntity>,
    private val model: InstructionViewModel,
    private val function: (String) -> Unit,
    private val context: Context,
    private val state: MutableState<InstructionSetEntity?>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    public override fun invoke(scope: LazyListScope) {
        // The four states are the publish dialog's: instruction, title, author and visibility.
        instructionListItems(
            this.list,
            this.model,
            this.function,
            this.context,
            this.state,
            this.state1,
            this.state2,
            this.state3,
            scope
        )
    }
}
