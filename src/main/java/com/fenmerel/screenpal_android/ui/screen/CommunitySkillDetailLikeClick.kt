package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel

/**
 * Packs the states a like tap needs into a no-argument callback, usable wherever a () -> Unit is
 * expected.
 */
internal class CommunitySkillDetailLikeClick(
    private val viewModel: CommunitySkillViewModel,
    private val result: SkillDetailResult,
    private val isLiking: MutableState<Boolean>,
    private val skillDetail: MutableState<SkillDetailResult?>,
    private val shouldShowUpdate: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        onLikeClicked(viewModel, result, isLiking, skillDetail, shouldShowUpdate)
    }
}
