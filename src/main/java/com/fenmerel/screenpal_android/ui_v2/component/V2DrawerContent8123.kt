package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Label of the select-all toggle. Its text depends on whether every visible id is already
 * selected.
 */
private class V2DrawerContent8123 constructor(
	private val visibleIds: Set<String>,
	private val selectedIds: MutableState<Set<String>>,
) : Function3<RowScope, Composer, Int, Unit> {
	override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
		if ((p3 and 0x11) == 0x10 && p2.skipping) {
			p2.skipToGroupEnd();
		} else {
			if (isTraceInProgress()) {
				traceEventStart(-1556049168, p3, -1, "com.fenmerel.screenpal_android.ui_v2.component.V2DrawerContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (V2DrawerContent.kt:221)");
			}

			// Any set contains an empty set, so without the isEmpty check the first label would
			// show when no ids are visible.
			TextKt.Text__4IGK_g(
				if (selectedIds.value.containsAll(visibleIds) && !visibleIds.isEmpty()) "\u53d6\u6d88\u5168\u9009" else "\u5168\u9009",
				null,
				0L,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				p2,
				0,
				0,
				131070
			);
			if (isTraceInProgress()) {
				traceEventEnd();
			}

		}
	}
}
