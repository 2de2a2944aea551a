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

/**
 * Likes or unlikes [result] unless a like request is already running; on success the shown detail
 * takes the flipped flag and the server's count, and the update flag is left as it is.
 */
internal fun onLikeClicked(
    viewModel: CommunitySkillViewModel,
    result: SkillDetailResult,
    isLiking: MutableState<Boolean>,
    skillDetail: MutableState<SkillDetailResult?>,
    @Suppress("UNUSED_PARAMETER") shouldShowUpdate: MutableState<Boolean>
) {
    if (isLiking.value) return
    isLiking.value = true
    viewModel.likeSkill(
        remoteId = result.remoteId,
        isLiked = result.isLiked,
        onSuccess = { newCount ->
            isLiking.value = false
            skillDetail.value = result.copy(isLiked = !result.isLiked, likeCount = newCount)
        },
        onError = { isLiking.value = false }
    )
}
