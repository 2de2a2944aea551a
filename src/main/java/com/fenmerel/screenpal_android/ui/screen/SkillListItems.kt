package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

/**
 * Hands a LazyListScope to skillListItems with the captured states and callbacks; nothing is read
 * or changed here.
 */
internal class SkillListItems(
    private val items: State<*>,
    private val onSelect: (String) -> Unit,
    private val skillViewModel: UserSkillViewModel,
    private val onDelete: (String) -> Unit,
    private val query: State<*>,
    private val expanded: MutableState<*>
) : Function1<LazyListScope, Unit> {
    public override fun invoke(scope: LazyListScope) {
        // onSelect and onDelete share a type, so only their order keeps them matched.
        skillListItems(
            this.items,
            this.onSelect,
            this.skillViewModel,
            this.onDelete,
            this.query,
            this.expanded,
            scope
        )
    }
}
