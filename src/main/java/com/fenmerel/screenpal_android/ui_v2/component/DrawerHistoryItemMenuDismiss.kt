/*
 * Closes an open row menu by clearing menuTaskId, shared with the row handlers.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.runtime.MutableState

internal class DrawerHistoryItemMenuDismiss(
	private val menuTaskId: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		menuTaskId.value = null
	}
}
