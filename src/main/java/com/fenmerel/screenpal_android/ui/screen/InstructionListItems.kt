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
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>
) : Function1<LazyListScope, Unit> {
    public override fun invoke(scope: LazyListScope) {
        // The four states share one type, so swapping them still compiles; only position keeps
        // them matched.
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
