/*
 * Emits three tabs tied to a pager's pages 0, 1 and 2. Each tab is selected when the pager's
 * currentPage equals its index. Tapping a tab launches an animated scroll to that page in the
 * supplied coroutine scope, so the click handler returns without waiting for the animation.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fenmerel.screenpal_android.R
import kotlinx.coroutines.launch

@Composable
internal fun LibraryTabs(
    pagerState: androidx.compose.foundation.pager.PagerState,
    coroutineScope: kotlinx.coroutines.CoroutineScope
) {
    Tab(
        selected = pagerState.currentPage == 0,
        onClick = remember(coroutineScope, pagerState) {
            {
                // launch returns at once, and the scroll animation runs in coroutineScope.
                coroutineScope.launch { pagerState.animateScrollToPage(0) }
                // Makes the lambda return Unit instead of the Job from launch, so it fits
                // onClick's type.
                Unit
            }
        },
        text = { Text("CoAgent") }
    )
    Tab(
        selected = pagerState.currentPage == 1,
        onClick = remember(coroutineScope, pagerState) {
            {
                coroutineScope.launch { pagerState.animateScrollToPage(1) }
                Unit
            }
        },
        text = { Text(stringResource(R.string.daily_structed_instructions)) }
    )
    Tab(
        selected = pagerState.currentPage == 2,
        onClick = remember(coroutineScope, pagerState) {
            {
                coroutineScope.launch { pagerState.animateScrollToPage(2) }
                Unit
            }
        },
        text = { Text(stringResource(R.string.structured_instructions)) }
    )
}
