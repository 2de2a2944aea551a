package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult

/**
 * Item content of the lazy staggered grid: shows a skill card that navigates to the skill detail.
 */
internal class CommunitySkillItemContent(
    private val items: List<SkillDetailResult>,
    private val onNavigateToDetail: (SkillDetailResult) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, else this throws IndexOutOfBoundsException.
        val skill = items[index]
        // Keyed on both callback and item, so recomposition keeps the same click lambda until
        // either one changes.
        val onClick =
            remember(onNavigateToDetail, skill) {
                { onNavigateToDetail(skill) }
            }
        CommunitySkillCard(
            skill = skill,
            onClick = onClick,
        )
    }
}
