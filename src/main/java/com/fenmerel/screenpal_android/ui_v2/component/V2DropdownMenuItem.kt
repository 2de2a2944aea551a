package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 下拉菜单中的一项；[color] 用于文字（如删除项用错误色）。 */
@Composable
fun V2DropdownMenuItem(
    text: String,
    onClick: () -> Unit,
    trailingIcon: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    color: Color = Color.Unspecified,
) {
    DropdownMenuItem(
        text = { Text(text, style = MaterialTheme.typography.bodyMedium, color = color) },
        onClick = onClick,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
    )
}
