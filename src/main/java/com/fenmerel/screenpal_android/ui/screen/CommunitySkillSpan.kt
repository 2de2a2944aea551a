package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult

/**
 * Span lambda for the lazy staggered grid: maps an item index to the span of that skill item.
 */
internal class CommunitySkillSpan(
    private val span: (SkillDetailResult) -> StaggeredGridItemSpan,
    private val items: List<SkillDetailResult>,
) : Function1<Int, StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        // The index must lie within items; the span depends only on the skill item, not its grid
        // position.
        return span(items[index])
    }
}
