package com.fenmerel.screenpal_android.ui_v2.util

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** 状态栏高度，用作自绘顶栏的上边距。 */
@Composable
fun rememberV2StatusBarTopPadding(): Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
