package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.network.dto.SkillDetailResult

/**
 * Content type lambda for the lazy staggered grid items; every skill item has no content type.
 */
internal class CommunitySkillContentType(
    private val items: List<SkillDetailResult>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing still throws IndexOutOfBoundsException for an out-of-range index, even though
        // every item gets null.
        items[index]
        return null
    }
}
