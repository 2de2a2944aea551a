package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Delete icon whose tint shows whether anything is selected.
 */
private class V2DrawerContent8125 constructor(
	private val selectedIds: MutableState<Set<String>>,
) : Function2<Composer, Int, Unit> {
	override fun invoke(p1: Composer, p2: Int) {
		if ((p2 and 0x3) == 0x2 && p1.skipping) {
			p1.skipToGroupEnd();
		} else {
			if (isTraceInProgress()) {
				traceEventStart(-333922695, p2, -1, "com.fenmerel.screenpal_android.ui_v2.component.V2DrawerContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (V2DrawerContent.kt:227)");
			}

			IconKt.Icon_ww6aTOc(
				Icons.Default.Delete,
				"\u5220\u9664",
				null,
				// Error tint when something is selected, dimmed tint otherwise
				if (!selectedIds.value.isEmpty()) {
					// Each tint branch has its own replaceable group key, so the composer tracks
					// the two branches apart when the selection toggles.
					p1.startReplaceableGroup(-1804011969);
					val tint = MaterialTheme.getColorScheme(p1, 0).error;
					p1.endReplaceableGroup();
					tint
				} else {
					p1.startReplaceableGroup(-1803910816);
					// The dimmed tint is onSurfaceVariant at 35% opacity.
					val tint = MaterialTheme.getColorScheme(p1, 0).onSurfaceVariant.copy(alpha = 0.35F);
					p1.endReplaceableGroup();
					tint
				},
				p1,
				48,
				4
			);
			if (isTraceInProgress()) {
				traceEventEnd();
			}

		}
	}
}
