/*
 * Shows a circular, error-colored delete floating action button on a community skill detail. A tap
 * only sets showDeleteConfirm to true, leaving confirmation and deletion to code observing that
 * state. The icon inside is drawn by CommunitySkillDeleteIconContent from isDeleting.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

internal class CommunitySkillDeleteFabContent(
    private val userSkillViewModel: UserSkillViewModel?,
    private val skillDetail: MutableState<SkillDetailResult?>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val isDeleting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Nothing is drawn while skillDetail is still null, when the viewer is not the author, or
        // when no view model is supplied.
        if (skillDetail.value?.isAuthor == true && userSkillViewModel != null) {
            FloatingActionButton(
                onClick = { showDeleteConfirm.value = true },
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                content = { CommunitySkillDeleteIconContent(isDeleting = isDeleting)() }
            )
        }
    }
}
