package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of the rename confirm button. A click renames the target task, if any, with the current
 * text, then clears the selection and closes the dialog.
 */
private class V2DrawerContent6 constructor(
	private val targetId: String?,
	private val onRenameTask: (String, String) -> Unit,
	private val renameText: MutableState<String>,
	private val selectedIds: MutableState<Set<String>>,
	private val selectionMode: MutableState<Boolean>,
	private val showRenameDialog: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
	override fun invoke(p1: Composer, p2: Int) {
		// Skips recomposition when no input changed and the composer allows skipping.
		if ((p2 and 0x3) == 0x2 && p1.skipping) {
			p1.skipToGroupEnd();
		} else {
			if (isTraceInProgress()) {
				traceEventStart(798073690, p2, -1, "com.fenmerel.screenpal_android.ui_v2.component.V2DrawerContent.<anonymous> (V2DrawerContent.kt:118)");
			}

			// Click handler is remembered and rebuilt only when the target or the callback changes
			p1.startReplaceableGroup(1611338519);
			// renameText is read when the click happens, so typing does not rebuild the handler.
			val onRenameClick: () -> Unit = p1.cache(p1.changed(targetId) or p1.changed(onRenameTask)) {
				{
					if (targetId != null) {
						onRenameTask.invoke(targetId, renameText.value);
					}
					// Runs even when targetId is null, so the dialog still closes and the
					// selection resets.
					selectedIds.value = emptySet();
					selectionMode.value = false;
					showRenameDialog.value = false;
				}
			};
			p1.endReplaceableGroup();
			// Enabled only with non-blank trimmed text and a target, so whitespace-only names
			// never reach onRenameTask.
			TextButton(
				onRenameClick,
				null,
				!renameText.value.trim().isBlank() && targetId != null,
				null,
				null,
				null,
				null,
				null,
				null,
				`ComposableSingletons$V2DrawerContentKt`.lambda_3,
				p1,
				805306368,
				0x1fa
			);
			if (isTraceInProgress()) {
				traceEventEnd();
			}

		}
	}
}
