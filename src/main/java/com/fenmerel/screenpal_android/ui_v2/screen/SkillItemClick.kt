/*
 * Binds one skill summary to an open-detail callback, passing its remoteId when invoked.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.network.dto.SkillSummary

class SkillItemClick(
    private val onOpenDetail: (String) -> Unit,
    private val item: SkillSummary
) : () -> Unit {
    override fun invoke() = onOpenDetail(item.remoteId)
}
