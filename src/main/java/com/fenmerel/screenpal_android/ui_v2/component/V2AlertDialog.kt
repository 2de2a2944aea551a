/*
 * Thin wrapper that maps plain strings onto a Material3 AlertDialog. It keeps no state, so the
 * caller decides when it is shown and what each button does.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * V2 风格的确认对话框。[dismissText] 为 null 时只有确认按钮；
 * [isDestructive] 时确认按钮用错误色。
 */
@Composable
fun V2AlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null,
    isDestructive: Boolean = false,
) {
    // When the dismiss button is present, it calls onDismiss, or onDismissRequest if onDismiss is
    // null, which is the same handler that an outside tap uses.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    confirmText,
                    color = if (isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
        },
        dismissButton = dismissText?.let {
            { TextButton(onClick = onDismiss ?: onDismissRequest) { Text(it) } }
        },
    )
}
