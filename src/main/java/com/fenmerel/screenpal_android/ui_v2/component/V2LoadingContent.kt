/*
 * Two spinners drawn in the theme's primary colour. One is centred in a box that fills the
 * available space. The other is bare and sized only by its own modifier.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun V2LoadingContent(
    modifier: Modifier = Modifier,
    indicatorSize: Dp = 48.dp,
    strokeWidth: Dp = 3.dp,
) {
    // fillMaxSize is appended after the caller's modifier, so padding set by the caller applies
    // before the fill.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(indicatorSize),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = strokeWidth,
        )
    }
}

@Composable
fun V2SmallLoadingIndicator(
    modifier: Modifier = Modifier,
    indicatorSize: Dp = 24.dp,
    strokeWidth: Dp = 2.dp,
) {
    CircularProgressIndicator(
        modifier = modifier.size(indicatorSize),
        color = MaterialTheme.colorScheme.primary,
        strokeWidth = strokeWidth,
    )
}
