package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel

internal suspend fun loadShouldShowUpdate(
    skillDetail: MutableState<SkillDetailResult?>,
    viewModel: CommunitySkillViewModel,
    remoteId: String,
    shouldShowUpdate: MutableState<Boolean>
) {
    // With no detail loaded yet, the update flag is left unchanged.
    val result = skillDetail.value ?: return
    shouldShowUpdate.value = viewModel.shouldShowUpdate(remoteId, result.version)
}

/**
 * Reloads the detail after an import; a failed load keeps the shown detail, and the update flag is
 * recomputed from whatever detail is shown.
 */
internal suspend fun CommunitySkillViewModel.refreshSkill(
    remoteId: String,
    result: MutableState<SkillDetailResult?>,
    shouldShowUpdate: MutableState<Boolean>
) {
    getSkillDetail(remoteId)?.let { result.value = it }
    loadShouldShowUpdate(result, this, remoteId, shouldShowUpdate)
}
