package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillUiModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

/**
 * Item content of the user skill list: renders one [UserSkillCard] per skill
 * and wires its edit, delete, share and cloud detail actions.
 */
internal class UserSkillItemContent(
    private val items: List<UserSkillUiModel>,
    private val onNavigateToEdit: (UserSkillUiModel) -> Unit,
    private val viewModel: UserSkillViewModel,
    private val onNavigateToCloudDetail: (String) -> Unit,
    private val updateStatusMap: State<Map<String, Boolean>>,
    private val showDeleteSuccess: MutableState<Boolean>,
) {
    /**
     * The LazyItemScope receiver arrives as the first parameter; it is not used here.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items; the lazy list has to be sized from this same list, or
        // this lookup throws.
        val item = items[index]
        val remoteId = item.remoteId
        // Only skills already synced to the cloud can have an update pending; the map is keyed by
        // local id.
        val isUpdating = remoteId != null && updateStatusMap.value[item.id] == true
        val onEdit = {
            onNavigateToEdit(item)
        }
        // The success flag is raised only from the callback handed to deleteSkill, not when the
        // click happens.
        val onDelete = {
            viewModel.deleteSkill(item.id) {
                showDeleteSuccess.value = true
            }
        }
        val onShare = {
            viewModel.shareSkill(item.id)
        }
        // A no-op for skills without a remoteId, so local-only skills cannot open cloud detail.
        val onCloudDetail = {
            val cloudId = item.remoteId
            if (cloudId != null) onNavigateToCloudDetail(cloudId)
        }
        UserSkillCard(
            skill = item,
            isUpdating = isUpdating,
            onEdit = onEdit,
            onDelete = onDelete,
            onShare = onShare,
            onCloudDetail = onCloudDetail,
        )
    }
}
