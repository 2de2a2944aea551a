/*
 * Chooses the select-all label: one text when every visible id is already selected, the other
 * otherwise; an empty visible set always gets the second.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class V2DrawerSelectAllLabel(
	private val visibleIds: Set<String>,
	private val selectedIds: MutableState<Set<String>>,
) {
	@Composable
	operator fun invoke(scope: RowScope) {
			Text(
				if (selectedIds.value.containsAll(visibleIds) && !visibleIds.isEmpty()) "\u53d6\u6d88\u5168\u9009" else "\u5168\u9009",
			)
	}
}
