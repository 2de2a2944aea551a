/*
 * Animates the list so the item at targetIndex sits flush at the viewport's start.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.animateToNestedTargetIndex(targetIndex: Int) {
    animateScrollToItem(
        index = targetIndex,
        scrollOffset = 0,
    )
}
