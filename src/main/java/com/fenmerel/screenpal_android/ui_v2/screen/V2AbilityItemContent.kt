/*
 * Renders one card of a lazy ability list: it picks the item at the index, builds a click action
 * that opens that item's detail by its key, and passes both to AbilityItemCard with the card
 * color.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityItem

class V2AbilityItemContent(
    private val items: List<V2AbilityItem>,
    private val onOpenDetail: (String) -> Unit,
    private val cardColor: Color,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = this.items[index]
        // Reuse the click action until the callback or the item changes
        val openDetail = remember(onOpenDetail, item) { { onOpenDetail(item.key) } }
        AbilityItemCard(item, openDetail, cardColor)
    }
}
